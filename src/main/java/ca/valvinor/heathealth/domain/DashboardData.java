/*
 * Bundles what the dashboard shows: the nearest region for each ServiceKind, the current
 * temperature, the current AQHI observation and an optional heat alert. The constructor passes the
 * first three to Preconditions.shouldNotBeNull and lets the alert be null.
 */
package ca.valvinor.heathealth.domain;

import ca.valvinor.heathealth.infrastructure.Preconditions;

import java.util.Map;

/**
 * The dashboard data model class.
 */
public class DashboardData {
    private final Map<ServiceKind, Region> _closestRegions;
    private final Temperature _temperature;
    private final AQHIObservation _currentAQHIObservation;
    private final HeatAlert _activeHeatAlert;

    public DashboardData(
            Map<ServiceKind, Region> closestRegions,
            Temperature temperature,
            AQHIObservation currentAQHIObservation,
            HeatAlert activeHeatAlert) {
        Preconditions.shouldNotBeNull(closestRegions, "closestRegions");
        Preconditions.shouldNotBeNull(temperature, "temperature");
        Preconditions.shouldNotBeNull(currentAQHIObservation, "currentAQHIObservation");

        _closestRegions = closestRegions;
        _temperature = temperature;
        _currentAQHIObservation = currentAQHIObservation;
        _activeHeatAlert = activeHeatAlert;
    }

    /**
     * Keys are ServiceKind values (Weather, AQHI, HeatAlerts, Geo), and the map returned is the
     * same object given to the constructor.
     */
    public Map<ServiceKind, Region> getClosestRegions() {
        return _closestRegions;
    }

    public Temperature getTemperature() {
        return _temperature;
    }

    public AQHIObservation getCurrentAQHIObservation() {
        return _currentAQHIObservation;
    }

    /**
     * A null alert means none is in effect; check this before calling getActiveHeatAlert, which
     * otherwise returns null.
     */
    public boolean hasActiveHeatAlert() {
        return _activeHeatAlert != null;
    }

    public HeatAlert getActiveHeatAlert() {
        return _activeHeatAlert;
    }
}
