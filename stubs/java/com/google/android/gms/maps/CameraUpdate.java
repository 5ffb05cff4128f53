/*
 * Stand-in for Google Maps' CameraUpdate (a map renderer, not served by any registry): a camera
 * move, made by CameraUpdateFactory and applied by the map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;
    // At zoom 0 the whole world is one tile of this many pixels.
    private static final int WORLD_SIZE_PX = 256;
    private static final double MAX_MERCATOR_LATITUDE = 85.0;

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
            zoom = fitZoom(_bounds.southwest.latitude, _bounds.southwest.longitude,
                    _bounds.northeast.latitude, _bounds.northeast.longitude, fitWidth, fitHeight);
        }
        return new CameraPosition(_bounds.getCenter(), zoom, current.tilt, current.bearing);
    }

    /**
     * The zoom at which the bounds just fit in width x height pixels of a Mercator map. The Amazon
     * maps stand-in, whose camera works the same way, uses it too.
     */
    public static float fitZoom(double swLatitude, double swLongitude, double neLatitude, double neLongitude,
            int width, int height) {
        double lngSpan = Math.abs(neLongitude - swLongitude);
        double ySpan = Math.abs(mercatorY(neLatitude) - mercatorY(swLatitude));
        double zoomX = log2(width * 360.0 / (WORLD_SIZE_PX * lngSpan));
        double zoomY = log2(height * 2 * Math.PI / (WORLD_SIZE_PX * ySpan));
        // A single point gives infinite zooms, which the clamp turns into the closest zoom.
        double zoom = Math.min(zoomX, zoomY);
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.max(-MAX_MERCATOR_LATITUDE, Math.min(MAX_MERCATOR_LATITUDE, latitude));
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
