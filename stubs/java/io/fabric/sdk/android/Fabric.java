// Stand-in for Fabric: the registration of the Crashlytics kit, which does nothing here as the
// crash-reporting stand-in sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Crashlytics kit) {
    }
}
