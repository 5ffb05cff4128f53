/*
 * Declares an empty class with no fields or methods.
 */
package ca.valvinor.heathealth.domain;

public class ServiceCallHelper {
}
