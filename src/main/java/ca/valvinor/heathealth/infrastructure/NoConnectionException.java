/*
 * Checked exception that AppServiceAsyncTask stores when no network connection is available.
 */
package ca.valvinor.heathealth.infrastructure;

public class NoConnectionException extends Exception {

	public NoConnectionException() {
	}

	public NoConnectionException(String detailMessage) {
		super(detailMessage);
	}
	
}
