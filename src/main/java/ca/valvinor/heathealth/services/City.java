/*
 * Mutable holder of public fields, with lat and lon kept as strings.
 */
package ca.valvinor.heathealth.services;

public class City {
	public String region;
	public String regionCode;
	public int mId;
	public String lat;
	public String lon;
}
