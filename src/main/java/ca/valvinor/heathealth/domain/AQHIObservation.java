/*
 * Holds one observed AQHI value as a double together with the time it was taken; neither can
 * change afterwards.
 */
package ca.valvinor.heathealth.domain;

import java.util.Date;

public class AQHIObservation
{
    private Date _timestamp;
    private double _value;

    public AQHIObservation(Date timestamp, double value)
    {
        _timestamp = timestamp;
        _value = value;
    }

    public Date getTimestamp()
    {
        return _timestamp;
    }

    public double getValue()
    {
        return _value;
    }
}
