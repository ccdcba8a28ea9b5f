/*
 * Runs a debounced latest sync on the intent service's worker thread. Each ACTION_LATEST intent
 * first counts the shared SyncServiceStarter.waitCounter down one second at a time, then has its
 * SyncManager run runSyncLatest. Other code may raise the counter during the wait, and
 * SyncManager.killThyself ends the wait without syncing.
 */
package com.norrilia.android.api;

import android.app.IntentService;
import android.content.Intent;

import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.User;
import com.norrilia.android.utils.StringUtils;

public class SyncIntentService extends IntentService {

	public static final String ACTION_TYPE = "ACTION_TYPE";
	public static final String ACTION_LATEST = "ACTION_LATEST";
    public static final int SLEEP_TIME_PARTIAL = 1000;

    public static final int SECOND_TO_WAIT_UNTIL_SYNC = 60;

	SyncManager syncManager;

	public SyncIntentService() {
		super("SyncIntentService");
        syncManager = new SyncManager(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        try {
            if (intent != null) {
                String action = intent.getStringExtra(ACTION_TYPE);

                if (StringUtils.equals(action, ACTION_LATEST)) {

                    if (User.isHasAccount(this)) {
                        // Example: a counter of 60 gives about 60 seconds of sleep. If
                        // startLatestSync is called meanwhile, it sets the counter back to 60, so
                        // a burst of requests ends in a single sync.
                        while (SyncServiceStarter.waitCounter>0) {
                            if (SyncManager.killThyself) {
                                SyncServiceStarter.waitCounter=0;
                                return;
                            }
                            SyncServiceStarter.waitCounter--;
                            Thread.sleep(SLEEP_TIME_PARTIAL);

                        }
                        syncManager.runSyncLatest();
                    } else {
                        // If no Account we are done - reset the wait counter
                        SyncServiceStarter.waitCounter = 0;
                    }
                }
            }
        } catch (Exception e) {ChecklistLogger.exception(e);}
	}
}
