// Stand-in for Google Play services (analytics): keeps the fields set on it and writes each hit
// it is sent, with those fields, to android.util.Log at debug level instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics";

    private final Map<String, String> fields = new HashMap<String, String>();

    Tracker() {
    }

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    public synchronized void setScreenName(String screenName) {
        // Stored under "screen" here, whereas the library uses its "&cd" parameter.
        fields.put("screen", screenName);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<String, String>(fields);
        all.putAll(hit);
        Log.d(TAG, "hit " + all);
    }
}
