/*
 * Stand-in for Google Maps' MapView (a map renderer, not served by any registry): an empty
 * FrameLayout that layouts can hold, giving access to its map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final GoogleMap _map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _map = new GoogleMap(this);
    }

    // The host's lifecycle calls. Nothing is drawn, so there is nothing to start or release.

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public GoogleMap getMap() {
        return _map;
    }
}
