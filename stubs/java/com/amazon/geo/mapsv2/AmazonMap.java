/*
 * Stand-in for Amazon Maps' AmazonMap (a map renderer, not served by any registry): draws nothing;
 * it keeps the markers, camera position, padding and info window adapter it is given.
 */
package com.amazon.geo.mapsv2;

import android.view.View;

import com.amazon.geo.mapsv2.model.CameraPosition;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.Marker;
import com.amazon.geo.mapsv2.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AmazonMap {

    public interface InfoWindowAdapter {

        /**
         * The whole info window for the marker, or null to use the default frame.
         */
        View getInfoWindow(Marker marker);

        /**
         * The contents of the default frame, or null for the default contents.
         */
        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {

        void onFinish();

        void onCancel();
    }

    private final View _view;
    private final List<Marker> _markers = new ArrayList<>();
    // Never reset, so marker ids stay unique on this map across clear().
    private int _nextMarkerId;
    private CameraPosition _cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private InfoWindowAdapter _infoWindowAdapter;
    private boolean _myLocationEnabled;
    private int _paddingLeft;
    private int _paddingTop;
    private int _paddingRight;
    private int _paddingBottom;

    /**
     * Made by the MapView that shows it; its size is the map's size.
     */
    AmazonMap(View view) {
        _view = view;
    }

    public void setMyLocationEnabled(boolean enabled) {
        _myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return _myLocationEnabled;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        _paddingLeft = left;
        _paddingTop = top;
        _paddingRight = right;
        _paddingBottom = bottom;
    }

    public CameraPosition getCameraPosition() {
        return _cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        int width = _view.getWidth() - _paddingLeft - _paddingRight;
        int height = _view.getHeight() - _paddingTop - _paddingBottom;
        _cameraPosition = update.apply(_cameraPosition, width, height);
    }

    /**
     * Nothing is drawn, so the camera moves at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Nothing is drawn, so the camera moves at once and the callback's onFinish is called before
     * this returns.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + _nextMarkerId++, options);
        _markers.add(marker);
        return marker;
    }

    /**
     * Removes every marker.
     */
    public void clear() {
        _markers.clear();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        _infoWindowAdapter = adapter;
    }

    /**
     * Only in the stand-in: the adapter last given, so tests can ask it for a marker's window.
     */
    public InfoWindowAdapter getInfoWindowAdapter() {
        return _infoWindowAdapter;
    }

    /**
     * Only in the stand-in: the markers now on the map, in the order they were added.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(_markers);
    }
}
