/*
 * Argument guard that throws IllegalArgumentException naming the variable when a required value is
 * null.
 */
package ca.valvinor.heathealth.infrastructure;

public class Preconditions {

	public static void shouldNotBeNull(Object objectToCheck, String variableName) {
		if (objectToCheck == null) {
			throw new IllegalArgumentException(String.format("The object '%s' cannot be null", variableName));
		}
	}
	
}
