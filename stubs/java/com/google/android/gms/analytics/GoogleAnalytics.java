/*
 * Stand-in for Google Analytics (an analytics server, not served by any registry): makes trackers
 * that log their hits with android.util.Log instead of sending them.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    /**
     * The one instance for the process.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * A new tracker for the configuration in the given XML resource. The stand-in does not read
     * the file; the tracker only names the resource id in its log lines.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }

    /**
     * Trackers log each hit as it is sent, so no hits are ever held back to dispatch.
     */
    public void dispatchLocalHits() {
        Log.d(Tracker.TAG, "dispatchLocalHits: no stored hits");
    }
}
