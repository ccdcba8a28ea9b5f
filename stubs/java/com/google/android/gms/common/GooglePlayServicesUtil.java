// Stand-in for Google Play services (common): the availability check. The stand-ins are always
// present, so Play services always count as available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    /**
     * This stub never looks at the device, whereas Play services checks the installed package and
     * can return other error codes.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
