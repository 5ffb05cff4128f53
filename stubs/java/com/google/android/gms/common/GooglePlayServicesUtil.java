/*
 * Stand-in for Google Play Services' GooglePlayServicesUtil (Play Services is not served by any
 * registry): the stand-ins are always there, so the services always count as available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
