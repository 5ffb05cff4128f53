/*
 * Measurement system of a value: JSONHelper maps "C" to Metric and "F" to Imperial.
 */
package ca.valvinor.heathealth.domain;

/**
 * Unit kind.
 */
public enum UnitKind {
    Metric,
    Imperial
}
