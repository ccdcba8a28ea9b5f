/*
 * Keeps one process-wide AppConfig, built lazily from XML stored in default shared preferences, or
 * from the bundled app-config.xml asset when nothing is stored or the stored copy fails to parse.
 * syncConfigurations uses the saved last-load time and the config-update-interval setting to
 * decide whether to schedule a background refresh through the ConfigTimer broadcast. sync
 * downloads the XML from the configured location, and only a copy that parses replaces the cache,
 * the stored XML and the last-load time.
 */
package com.norrilia.android.config;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norrilia.android.api.API;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

public class AppConfigManager {
    private static final String PREF_APP_CONFIG = "AppConfig";
    private static final String APP_CONFIG_FILE = "app-config.xml";
    /**
     * Static cache; once getAppConfig or sync sets it, later calls return it without reading
     * storage again.
     */
    private static AppConfig appConfig = null;

    public static AppConfig getAppConfig( Context context ) {
        AppConfig tmp;

        if( appConfig != null ) {
            tmp = appConfig;
        }
        else {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( context );
            String xml = settings.getString( PREF_APP_CONFIG, null );
            // A missing or empty stored string is not parsed; the asset is read instead, and on
            // this path it is not written back to preferences.
            if( xml == null || "".equals( xml ) ) {
                xml = loadOriginalAppConfig( context );
            }
            try {
                tmp = new AppConfig( xml );
            } catch( Exception e ) {
                // The stored copy failed to parse, so the asset is used, and it replaces the
                // stored XML only after it parses too.
                xml = loadOriginalAppConfig( context );
                try {
                    tmp = new AppConfig( xml );
                    SharedPreferences.Editor edit = settings.edit();
                    edit.putString( PREF_APP_CONFIG, xml );
                    edit.commit();
                } catch( Exception e1 ) {
                    ChecklistLogger.exception( "", new Exception( "AppConfig.getAppConfig-could not load original:" + e1.getMessage() ) );
                    // Returning null leaves the cache unset, so the next call tries storage and
                    // the asset again.
                    return( null );
                }
            }

            appConfig = tmp;
        }
        return( appConfig );
    }

    // This method loads the original app-config version from assets dir.
    private static String loadOriginalAppConfig( Context context ) {
        BufferedReader reader;
        String result = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader( context.getAssets().open( APP_CONFIG_FILE ) ) );
            StringBuilder returnString = new StringBuilder();
            String line;
            while( true ) {
                line = reader.readLine();
                if( line == null ) {
                    break;
                }
                returnString.append( line );
            }
            result = returnString.toString();
            reader.close();
        } catch( IOException e ) {
            e.printStackTrace();
        }
        return result;
    }

    // This methods update saved configurations if needed.
    // Returns FALSE if no configuration is available.
    public static boolean syncConfigurations( Context context ) {
        // Configuration = getSaved or original if not saved
        AppConfig config = getAppConfig( context );

        if( config == null )
            return( false );

        // Checks last load time
        long invalid = -1;
        // -1 means sync has never stored a load time, which always leads to a refresh being
        // scheduled.
        long lastLoadedTime = Globals.getLong( "config_last_loaded_time", invalid, context );
        Log.d( "AppConfigManager.syncConfigurations", "LastLoadedTime:" + lastLoadedTime );

        if( lastLoadedTime != invalid ) {
            // The setting is in minutes. Example: 60 gives 3,600,000 ms; if the last load was 30
            // minutes ago, 1,800,000 ms have elapsed, so the method returns without scheduling.
            long updateInterval = ( Long.parseLong( config.getSettings().get( AppConfig.CONFIG_UPDATE_INTERVAL ) ) ) * 60 * 1000;
            long timeElapsed = ( System.currentTimeMillis() - lastLoadedTime );
            Log.d( "AppConfigManager.syncConfigurations", "UpdateInterval:" + updateInterval );
            Log.d( "AppConfigManager.syncConfigurations", "TimeElapsed" + timeElapsed );
            // The time hasn't passed.
            if( timeElapsed < updateInterval ) {
                return( true );
            }
        }
        //Launch the background sync.
        Intent alarmIntent = new Intent( ConfigTimer.ACTION_NAME );
        // The same action, request code 0 and no extras yield a matching PendingIntent on every
        // call, so setting the alarm again replaces the pending one rather than adding another.
        PendingIntent alarmPI = PendingIntent.getBroadcast( context, 0, alarmIntent, 0 );
        Calendar calAlarm = Calendar.getInstance();
        calAlarm.add( Calendar.MINUTE, 1 );
        AlarmManager m_alarmMgr = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );

        // An RTC alarm does not wake a sleeping device; this one fires once, about a minute from
        // now.
        m_alarmMgr.set( AlarmManager.RTC, calAlarm.getTimeInMillis(), alarmPI );
        return( true );
    }

    // Manual sync.
    public static void sync( Context context ) {
        AppConfig config = getAppConfig( context );
        if( config != null ) {
            // In debug the location comes from the sandbox-prefixed key.
            String locationKey = appConfig.getDebugPrefix() + AppConfig.CONFIG_LOCATION;
            String location = config.getSettings().get( locationKey );
            Log.d( "AppConfigManager.sync", "url:" + location );
            String xml;
            AppConfig tmp;
            try {
                API api = new API( context );
                xml = api.loadRemote( location );
                Log.d( "AppConfigManager.sync", xml );
                tmp = new AppConfig( xml );
            } catch( Exception e ) {
                // A download or parse failure returns quietly, leaving the cached config, stored
                // XML and last-load time unchanged, so syncConfigurations schedules again on its
                // next call.
                return;
            }
            appConfig = tmp;
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( context );
            SharedPreferences.Editor editor = settings.edit();
            editor.putString( PREF_APP_CONFIG, xml );
            editor.commit();

            Globals.saveLong( "config_last_loaded_time", System.currentTimeMillis(), context );
        }
    }
}
