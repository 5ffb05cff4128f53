/*
 * Checked exception signalling that location services cannot be used, optionally carrying the
 * Google Play services ConnectionResult that explains why.
 */
package ca.valvinor.heathealth.domain.errors;

import ca.valvinor.heathealth.infrastructure.Preconditions;

import com.google.android.gms.common.ConnectionResult;

public class LocationServicesNotAvailableException extends Exception {

	private ConnectionResult _connectionResult;

	public LocationServicesNotAvailableException() {
	}

	public LocationServicesNotAvailableException(String detailMessage) {
		super(detailMessage);
	}

	public LocationServicesNotAvailableException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	public LocationServicesNotAvailableException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Only this constructor sets the connection result, and it rejects null; every other
	 * constructor leaves getConnectionResult returning null.
	 */
	public LocationServicesNotAvailableException(ConnectionResult connectionResult) {
		Preconditions.shouldNotBeNull(connectionResult, "connectionResult");

		_connectionResult = connectionResult;
	}

	public ConnectionResult getConnectionResult() {
		return _connectionResult;
	}

}
