/*
 * One forecast period: day, summary and an optional low and high are read through getters, while
 * icon code, temperature, timestamp and period name are public fields written directly. hasDayLow
 * and hasDayHigh report whether the matching temperature is non-null.
 */
package ca.valvinor.heathealth.domain;

/**
 * Weather forecast part.
 */
public class WeatherForecastPart {
    private String _day;
    private String _summary;
    private Temperature _dayLow;
    private Temperature _dayHigh;
    public String iconCode;
    public Temperature temperature;
    public String timestamp;
    public String periodName;

    public String getDay() {
        return _day;
    }

    public String getSummary() {
        return _summary;
    }

    public boolean hasDayLow() {
        return _dayLow != null;
    }

    public Temperature getDayLow() {
        return _dayLow;
    }

    public boolean hasDayHigh() {
        return _dayHigh != null;
    }

    public Temperature getDayHigh() {
        return _dayHigh;
    }
}
