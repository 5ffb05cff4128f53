/*
 * Pairs one AQHI forecast reading with the text label of the period it covers; both are fixed at
 * construction.
 */
package ca.valvinor.heathealth.domain;

/**
 * AQHI Forecast part.
 */
public class AQHIForecastPart
{
    private float _reading;
    private String _period;

    public AQHIForecastPart(float reading, String period)
    {
        _reading = reading;
        _period = period;
    }

    public float getReading()
    {
        return _reading;
    }

    public String getPeriod()
    {
        return _period;
    }
}
