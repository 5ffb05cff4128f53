package ca.valvinor.heathealth.infrastructure;

public class Throw {

	// Always throws; the generic return type lets callers use it in a return statement.
	public static <TReturn> TReturn unsupportedOperationException(String message) {
		throw new UnsupportedOperationException(message);
	}
	
}
