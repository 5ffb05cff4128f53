/*
 * Names a geospatial dataset by a required internal name and an optional friendly name for
 * display.
 */
package ca.valvinor.heathealth.domain;

import ca.valvinor.heathealth.infrastructure.Preconditions;

/**
 * Summary of a geospatial dataset.
 */
public class GeoDataSetSummary {
    private final String _name;
    private final String _nameFriendly;

    /**
     * Only name goes through shouldNotBeNull; nameFriendly may be null.
     */
    public GeoDataSetSummary(String name, String nameFriendly) {
        Preconditions.shouldNotBeNull(name, "name");
        _name = name;
        _nameFriendly = nameFriendly;
    }

    public String getName() {
        return _name;
    }

    public String getNameFriendly() {
        return _nameFriendly;
    }
}
