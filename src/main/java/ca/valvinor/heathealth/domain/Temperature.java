/*
 * Whole-number temperature with a unit that must be non-null; JSONHelper maps "C" to Metric and
 * "F" to Imperial.
 */
package ca.valvinor.heathealth.domain;

import ca.valvinor.heathealth.infrastructure.Preconditions;

/**
 * Temperature.
 */
public class Temperature {
    private int _value;
    private UnitKind _unit;

    public Temperature(int value, UnitKind unit) {
        Preconditions.shouldNotBeNull(unit, "unit");
        _value = value;
        _unit = unit;
    }

    public int getValue() {
        return _value;
    }

    public UnitKind getUnit() {
        return _unit;
    }

    /**
     * Prints only the number, so a value of 25 becomes "25°" whatever the unit.
     */
    @Override
    public String toString() {
        return String.format("%d°", _value);
    }
}
