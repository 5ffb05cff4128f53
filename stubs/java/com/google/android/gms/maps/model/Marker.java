/*
 * Stand-in for Google Maps' Marker (a map renderer, not served by any registry): a marker on the
 * map, with an id that is unique on its map.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final String _id;
    private final LatLng _position;
    private final String _title;
    private final String _snippet;

    /**
     * Made by the map when a marker is added.
     */
    public Marker(String id, MarkerOptions options) {
        _id = id;
        _position = options.getPosition();
        _title = options.getTitle();
        _snippet = options.getSnippet();
    }

    public String getId() {
        return _id;
    }

    public LatLng getPosition() {
        return _position;
    }

    public String getTitle() {
        return _title;
    }

    public String getSnippet() {
        return _snippet;
    }

    @Override
    public String toString() {
        return "Marker{id=" + _id + ", title=" + _title + ", position=" + _position + "}";
    }
}
