/*
 * Fetches the device's push token from InstanceID for the sender id in resources and, when that
 * succeeds, saves it under GCM_TOKEN through Globals before returning it.
 */
package com.norrilia.android.api.gcm;

import android.content.Context;

import com.norrilia.android.base.R;
import com.norrilia.android.globals.Globals;
import com.google.android.gms.iid.InstanceID;

public class ChecklistGCMService {
    Context context;


    public ChecklistGCMService(Context context) {
        this.context = context;
    }

    public String getToken() {
        String token = null;
        InstanceID instanceID = InstanceID.getInstance(this.context);
        try {
            token = instanceID.getToken(this.context.getString(R.string.gcm_sender_id),
                    "GCM", null);
        } catch (Exception e) {
            // Any failure returns null and nothing is saved.
            return token;
        }
        Globals.saveString("GCM_TOKEN", token, this.context);

        return token;
    }

}
