/*
 * Stand-in for Amazon Maps' MapsInitializer (a map renderer, not served by any registry): the
 * stand-in maps need no set-up.
 */
package com.amazon.geo.mapsv2;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
