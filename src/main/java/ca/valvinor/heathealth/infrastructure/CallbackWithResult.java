/*
 * Completion callback reporting either a typed result or an error.
 */
package ca.valvinor.heathealth.infrastructure;

public interface CallbackWithResult<TResult> {

	public void onSuccess(TResult result);
	public void onError(Exception error);
	
}
