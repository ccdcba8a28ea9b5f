/*
 * Reacts to a token refresh by fetching the new push token and reading the saved subscriber id. It
 * then queues an UpdateDelivery command carrying both through SyncManager.
 */
package com.norrilia.android.api.gcm;

import android.util.Log;

import com.norrilia.android.api.SyncManager;
import com.norrilia.android.api.commands.Command;
import com.norrilia.android.api.commands.user.UpdateDelivery;
import com.norrilia.android.globals.Globals;
import com.google.android.gms.iid.InstanceIDListenerService;

public class ChecklistInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "CLInstanceIDLstService";

    @Override
    public void onTokenRefresh() {
        ChecklistGCMService gcmService = new ChecklistGCMService(this);
        String gcmToken = gcmService.getToken();
        // A null token or a missing subscriber id is only logged, and no command is queued.
        if (gcmToken==null) {
            Log.e(TAG, "onTokenRefresh:got an empty gcmToken id");
        } else {
            String subscriberId = Globals.getString("SUBSCRIBER_ID", null, this);
            if (subscriberId==null) {
                Log.e(TAG, "onTokenRefresh:got an empty subscriber id");
            } else {
                Command cmd = new UpdateDelivery(subscriberId, gcmToken);
                SyncManager syncer = new SyncManager(this);
                syncer.add(cmd);
            }
        }
    }
}
