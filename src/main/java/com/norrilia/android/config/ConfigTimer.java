package com.norrilia.android.config;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the alarm scheduled by AppConfigManager.syncConfigurations and starts ConfigService to
 * fetch the remote configuration.
 */
public class ConfigTimer extends BroadcastReceiver {

    // ACTION_NAME used to get Broadcast Message via IntentFilter
    public static final String ACTION_NAME = "com.norrilia.android.ConfigTimer";

    // onReceive() called every time we get the broadcast message
    @Override
    public void onReceive( Context context, Intent intent ) {

        // Only this action starts the service. Any other broadcast reaching the receiver is
        // ignored.
        if( ACTION_NAME.equals( intent.getAction() ) ) {
            Log.d( "ConfigTimer", "timer expired" );
            Intent i = new Intent( context, ConfigService.class );
            context.startService( i );
        }
    }
}
