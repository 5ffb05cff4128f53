/*
 * Callback interface taking two typed arguments and returning nothing.
 */
package ca.valvinor.heathealth.infrastructure;

public interface Action2<TParam1, TParam2> {

	public void execute(TParam1 param1, TParam2 param2);

}
