// Stand-in for Crashlytics (crash reporting): accepts the user details, keys, log lines and
// exceptions the app reports and drops them; nothing is sent.
package com.crashlytics.android;

public class Crashlytics {

    public Crashlytics() {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserName(String name) {
    }

    public static void setUserEmail(String email) {
    }

    public static void setBool(String key, boolean value) {
    }

    public static void log(int priority, String tag, String message) {
    }

    public static void log(String message) {
    }

    public static void logException(Throwable throwable) {
    }
}
