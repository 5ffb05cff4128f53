/*
 * Stand-in for Google Analytics' Tracker (an analytics server, not served by any registry): logs
 * each hit it is sent with android.util.Log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    static final String TAG = "GoogleAnalytics";

    private final int _configResId;
    private String _screenName;

    Tracker(int configResId) {
        _configResId = configResId;
    }

    /**
     * Kept and added to every later hit that names no screen itself.
     */
    public void setScreenName(String screenName) {
        _screenName = screenName;
    }

    /**
     * Logs the hit at INFO, its parameters sorted by name.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(params);
        if (_screenName != null && !hit.containsKey(HitBuilders.SCREEN_NAME)) {
            hit.put(HitBuilders.SCREEN_NAME, _screenName);
        }
        Log.i(TAG, "Tracker 0x" + Integer.toHexString(_configResId) + " sent hit " + hit);
    }
}
