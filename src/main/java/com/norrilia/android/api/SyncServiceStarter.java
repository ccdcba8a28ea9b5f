package com.norrilia.android.api;

import android.content.Context;
import android.content.Intent;

/**
 * waitCounter is the debounce shared with SyncIntentService: seconds left before a queued latest
 * sync runs.
 */
public class SyncServiceStarter {

    public static volatile int waitCounter = 0;

	/**
	 * Blocks: sleeps and then runs the whole full sync on the calling thread. Returns false
	 * without connectivity.
	 */
	public static boolean startFullSync(Context context) {
		
		if (!SyncManager.isConnectivity(context)) {
			return false;
		}

        // First set the flag to kill any processing that is currently happening
        SyncManager.killThyself = true;

        // And set the wait counter so no Latest will interfere with this
        waitCounter = SyncIntentService.SECOND_TO_WAIT_UNTIL_SYNC;

        // Wait enough time for the other process to kill itself
        try {
            // 60 * 20 = 1200 ms. That is just over one 1000 ms tick of the wait loop, so a waiting
            // latest sync sees the flag.
            Thread.sleep(SyncIntentService.SECOND_TO_WAIT_UNTIL_SYNC*20);
        } catch (InterruptedException e) {
        }

		SyncManager manager = new SyncManager(context);

        // Run the full sync, then clear the kill flag so later syncs can happen
        try {
            return manager.runSyncFull();
        } finally {
            // Cleared whatever runSyncFull returned or threw, so latest syncs can resume.
            SyncManager.killThyself = false;
            waitCounter = 0;
        }
	}

	public static void startLatestSync(Context context) {

        // Start if:
        // 1. Nobody asked to kill this process between startLatestSync and here
        // 2. Wait counter is 0
        // 3. There is connectivity
        if (!SyncManager.killThyself) {

            // A worker is already counting down. Pushing the count back to 60 delays it instead of
            // starting another.
            if (waitCounter > 0) {
                // Always update the wait counter
                waitCounter = SyncIntentService.SECOND_TO_WAIT_UNTIL_SYNC;
                return;
            }

            if (!SyncManager.isConnectivity(context)) {

                // Do not wait any further if we are here - if no connectivity, we have to check again when
                // it comes back
                waitCounter = 0;
                return;
            }

            // Always update the wait counter
            waitCounter = SyncIntentService.SECOND_TO_WAIT_UNTIL_SYNC;

            Intent syncIntent = new Intent(context, SyncIntentService.class);
            syncIntent.putExtra(SyncIntentService.ACTION_TYPE,SyncIntentService.ACTION_LATEST);
            context.startService(syncIntent);
        }
	}

}
