/*
 * Ties a region to the summaries of the geospatial datasets available in it. Both must be non-null
 * and are fixed at construction, and the getters return the same objects that were passed in.
 */
package ca.valvinor.heathealth.domain;

import ca.valvinor.heathealth.infrastructure.Preconditions;

import java.util.List;

/**
 * Geospatial datasets available in a given region.
 */
public class RegionGeoDataSets {
    private final Region _region;
    private final List<GeoDataSetSummary> _dataSets;

    public RegionGeoDataSets(Region region, List<GeoDataSetSummary> dataSets) {
        Preconditions.shouldNotBeNull(region, "region");
        Preconditions.shouldNotBeNull(dataSets, "dataSets");

        _region = region;
        _dataSets = dataSets;
    }

    public Region getRegion() {
        return _region;
    }

    public List<GeoDataSetSummary> getDataSets() {
        return _dataSets;
    }
}
