/*
 * Completion callback reporting either success without a value or an error.
 */
package ca.valvinor.heathealth.infrastructure;

public interface Callback {

	public void onSuccess();
	public void onError(Exception error);
	
}
