/*
 * Holds one AQHI observation with its timestamp, plus a forecast list and the times that forecast
 * was issued and will next be issued. Every value is set once in the constructor and exposed only
 * through getters, and nothing is validated, so any reference may be null. The forecast list is
 * kept and returned as the same object that was passed in.
 */
package ca.valvinor.heathealth.domain;

import java.util.Date;
import java.util.List;

/**
 * AQHI.
 */
public class AQHIData {
    private float _observation;
    private Date _timestamp;
    private List<AQHIForecastPart> _forecast;
    private Date _forecastIssuedAt;
    private Date _forecastNextIssuedAt;

    public AQHIData(
            float observation,
            Date timestamp,
            List<AQHIForecastPart> forecast,
            Date forecastIssuedAt,
            Date forecastNextIssuedAt) {
        _observation = observation;
        _timestamp = timestamp;
        _forecast = forecast;
        _forecastIssuedAt = forecastIssuedAt;
        _forecastNextIssuedAt = forecastNextIssuedAt;
    }

    public float getObservation() {
        return _observation;
    }

    public Date getTimestamp() {
        return _timestamp;
    }

    public List<AQHIForecastPart> getForecast() {
        return _forecast;
    }

    public Date getForecastIssuedAt() {
        return _forecastIssuedAt;
    }

    public Date getForecastNextIssuedAt() {
        return _forecastNextIssuedAt;
    }
}
