package com.norrilia.android.api.gcm;

import android.os.Bundle;

import com.norrilia.android.api.SyncServiceStarter;
import com.google.android.gms.gcm.GcmListenerService;

public class ChecklistGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received; starts a sync of the latest changes.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Neither the sender nor the data bundle is read; every message, whatever its content,
        // only triggers this sync.
        SyncServiceStarter.startLatestSync(this);

    }
}
