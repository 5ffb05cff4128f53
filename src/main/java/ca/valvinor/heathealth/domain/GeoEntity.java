/*
 * Serializable point feature with a name, description, longitude, latitude and id, all kept in
 * public fields.
 */
package ca.valvinor.heathealth.domain;

import java.io.Serializable;

/**
 * Geo-entity.
 */
public class GeoEntity implements Serializable {
    public String _name;
    public String _description;
    public double _longitude;
    public double _latitude;
    public int _id;

    /**
     * Leaves strings null and the coordinates and id at zero for the caller to fill; the
     * four-argument constructor also leaves the id at zero.
     */
    public GeoEntity() { }

    public GeoEntity(String description, String name, double longitude, double latitude) {
        this._description = description;
        this._name = name;
        this._longitude = longitude;
        this._latitude = latitude;
    }

}
