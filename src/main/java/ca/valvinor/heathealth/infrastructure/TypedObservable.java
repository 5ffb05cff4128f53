/*
 * Contract for adding and removing observers of a single type.
 */
package ca.valvinor.heathealth.infrastructure;

public interface TypedObservable<TObserver> {

	public void registerObserver(TObserver observer);
	public void unregisterObserver(TObserver observer);
	
}
