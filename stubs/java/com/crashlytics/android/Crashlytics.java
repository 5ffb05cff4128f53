/*
 * Stand-in for Crashlytics (crash reporting service, not served by any registry): hands on to
 * android.util.Log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    /**
     * Logs the message with the given android.util.Log priority and tag.
     */
    public static void log(int priority, String tag, String msg) {
        // android.util.Log refuses a null message, so it is written out as "null".
        Log.println(priority, tag, String.valueOf(msg));
    }

    /**
     * Logs a non-fatal exception with its stack trace at ERROR priority.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
