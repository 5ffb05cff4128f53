/*
 * Callback interface taking three typed arguments and returning nothing.
 */
package ca.valvinor.heathealth.infrastructure;

public interface Action3<TParam1, TParam2, TParam3> {

	public void execute(TParam1 param1, TParam2 param2, TParam3 param3);

}
