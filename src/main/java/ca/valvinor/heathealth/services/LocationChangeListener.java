/*
 * Callback signalling that the location changed, carrying no location data.
 */
package ca.valvinor.heathealth.services;

public interface LocationChangeListener {
	public void onLocationChanged();
}
