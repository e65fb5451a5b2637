// Stand-in for Crashlytics: no crash report service; messages and exceptions go to Logcat under
// the tag "Crashlytics" (or the caller's tag).
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        // Unlike Crashlytics, which keeps this message only for crash reports, here it goes to
        // Logcat.
        Log.d(TAG, msg);
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
