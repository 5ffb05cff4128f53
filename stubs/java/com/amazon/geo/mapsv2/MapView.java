/*
 * Stand-in for Amazon Maps' MapView (a map renderer, not served by any registry): an empty
 * FrameLayout that layouts can hold, giving access to its map.
 */
package com.amazon.geo.mapsv2;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final AmazonMap _map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _map = new AmazonMap(this);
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

    public AmazonMap getMap() {
        return _map;
    }
}
