/*
 * Serializable area of coverage identified by a code and a name, which may also carry coordinates,
 * a subscription flag, an id, a timestamp and its datasets. All fields are public, so callers can
 * read and write them directly as well as through the accessors.
 */
package ca.valvinor.heathealth.domain;

import ca.valvinor.heathealth.infrastructure.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A region is an area of geographical coverage.
 */
public class Region implements Serializable{

    public ArrayList<Dataset> mDatasets;
    public boolean isCurrentLocation = false;
    public boolean isSubscribed = true;
    public double lon;
    public double lat;
    public String _name;
    public String _code;
    public int regionId;
    public Date mDateTime;

    public Region() {}

    /**
     * JSONHelper.parseRegionJSON fills lat and lon after this only when both keys exist; otherwise
     * they stay 0.
     */
    public Region(String code, String name) {
        Preconditions.shouldNotBeNull(code, "code");
        Preconditions.shouldNotBeNull(name, "name");

        _code = code;
        _name = name;
    }

    public String getCode() {
        return _code;
    }

    public void setCode(String code) {
        _code = code;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    /**
     * Copies the flag, coordinates, code, name, id and timestamp into a new instance; mDatasets
     * and isSubscribed keep their initial values, and the Date object is shared.
     */
    public Region copy() {
        Region r = new Region();
        r.isCurrentLocation = this.isCurrentLocation;
        r.lon = this.lon;
        r.lat = this.lat;
        r._code = this._code;
        r._name = this._name;
        r.regionId = this.regionId;
        r.mDateTime = this.mDateTime;

        return r;
    }
}
