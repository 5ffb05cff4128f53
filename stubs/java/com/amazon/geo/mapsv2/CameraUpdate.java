/*
 * Stand-in for Amazon Maps' CameraUpdate (a map renderer, not served by any registry): a camera
 * move, made by CameraUpdateFactory and applied by the map; the fit zoom is the Google stand-in's.
 */
package com.amazon.geo.mapsv2;

import com.amazon.geo.mapsv2.model.CameraPosition;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.LatLngBounds;

public final class CameraUpdate {

    // Exactly one of these is set.
    private final CameraPosition _position;
    private final LatLng _target;
    private final LatLngBounds _bounds;
    private final int _padding;

    CameraUpdate(CameraPosition position, LatLng target, LatLngBounds bounds, int padding) {
        _position = position;
        _target = target;
        _bounds = bounds;
        _padding = padding;
    }

    /**
     * The camera position after this move, from the current one and the map's usable size in
     * pixels. A bounds move keeps the current zoom while the map has no size yet.
     */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (_position != null) {
            return _position;
        }
        if (_target != null) {
            return new CameraPosition(_target, current.zoom, current.tilt, current.bearing);
        }
        float zoom = current.zoom;
        int fitWidth = width - 2 * _padding;
        int fitHeight = height - 2 * _padding;
        if (fitWidth > 0 && fitHeight > 0) {
            zoom = com.google.android.gms.maps.CameraUpdate.fitZoom(_bounds.southwest.latitude, _bounds.southwest.longitude,
                    _bounds.northeast.latitude, _bounds.northeast.longitude, fitWidth, fitHeight);
        }
        return new CameraPosition(_bounds.getCenter(), zoom, current.tilt, current.bearing);
    }
}
