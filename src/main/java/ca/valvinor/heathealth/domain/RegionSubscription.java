/*
 * Keeps a changeable subscribed flag for a region; the region must be non-null and cannot be
 * replaced, while setIsSubscribed updates the flag.
 */
package ca.valvinor.heathealth.domain;

import ca.valvinor.heathealth.infrastructure.Preconditions;

/**
 * Subscription information for a region.
 */
public class RegionSubscription {
    private final Region _region;
    private boolean _isSubscribed;

    public RegionSubscription(Region region, boolean isSubscribed) {
        Preconditions.shouldNotBeNull(region, "region");

        _region = region;
        _isSubscribed = isSubscribed;
    }

    public Region getRegion() {
        return _region;
    }

    public boolean isSubscribed() {
        return _isSubscribed;
    }

    public void setIsSubscribed(boolean isSubscribed) {
        _isSubscribed = isSubscribed;
    }
}
