/*
 * Callback taking one typed argument and returning nothing; ObserverManager applies one to each
 * observer.
 */
package ca.valvinor.heathealth.infrastructure;

public interface Action1<TParam1> {

	public void execute(TParam1 param1);
	
}
