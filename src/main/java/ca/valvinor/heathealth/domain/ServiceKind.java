package ca.valvinor.heathealth.domain;

/**
 * The kinds of service exposed by the API.
 */
public enum ServiceKind {
    /**
     * These values key the closest-region map in DashboardData.
     */
    Weather,
    AQHI,
    HeatAlerts,
    Geo
}
