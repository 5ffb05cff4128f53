/*
 * Stand-in for Amazon Maps' AmazonMapsRuntimeUtil (Amazon's map runtime, not served by any
 * registry): the runtime counts as present on Amazon devices only.
 */
package com.amazon.geo.mapsv2.util;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;

public final class AmazonMapsRuntimeUtil {

    private AmazonMapsRuntimeUtil() {
    }

    /**
     * ConnectionResult.SUCCESS when Build.MANUFACTURER is "Amazon", else
     * ConnectionResult.SERVICE_MISSING.
     */
    public static int isAmazonMapsRuntimeAvailable(Context context) {
        if ("Amazon".equals(Build.MANUFACTURER)) {
            return ConnectionResult.SUCCESS;
        }
        return ConnectionResult.SERVICE_MISSING;
    }
}
