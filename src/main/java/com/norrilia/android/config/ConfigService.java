/*
 * Hands each start intent to AppConfigManager.sync on the IntentService worker thread, one intent
 * at a time. Any exception is logged and swallowed, so a failed sync ends the run without crashing
 * the service.
 */
package com.norrilia.android.config;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.norrilia.android.log.ChecklistLogger;

/**
 * Started by ConfigTimer. Fetches the remote configuration on the service's worker thread and
 * then stops.
 */
public class ConfigService extends IntentService {

    public ConfigService() {
        super( "ConfigService" );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        Log.d( "ConfigService", "syncing config" );
        try {
            AppConfigManager.sync( this );
        } catch( Exception e ) {
            ChecklistLogger.exception( "ConfigService.onHandleIntent", e );
        }
    }
}
