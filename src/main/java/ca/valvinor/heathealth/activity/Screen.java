/*
 * Targets for TopLevelNavigator.navigateToScreen; MainActivity rejects some of these values.
 */
package ca.valvinor.heathealth.activity;

public enum Screen {
   Dashboard, Weather, AirQualityInfo, AirQuality, HeatAlertInfo, HeatAlertStatistics, TipCategories, Tips, Map, Settings
}
