package ca.valvinor.heathealth.domain.errors;

/**
 * A failed call to the server; its message is fit to show to the user.
 */
public class ServiceException extends Exception {

	public ServiceException(String detailMessage) {
		super(detailMessage);
	}

}
