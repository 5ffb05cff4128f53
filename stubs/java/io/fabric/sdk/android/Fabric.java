/*
 * Stand-in for Fabric (the SDK that starts Crashlytics, a crash reporting service not served by
 * any registry): there is nothing to start, so it only logs the call.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";

    private Fabric() {
    }

    /**
     * Starts the given kits. The stand-in kits need no set-up, so this only logs how many there
     * are.
     */
    public static Fabric with(Context context, Object... kits) {
        Log.d(TAG, "Initialized with " + kits.length + " kit(s)");
        return new Fabric();
    }
}
