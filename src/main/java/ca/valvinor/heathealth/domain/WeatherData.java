/*
 * Current conditions: temperature, summary, wind speed and direction, today's low and high, and a
 * list of forecast periods. All fields are public, so values can be set directly or through the
 * eight-argument constructor.
 */
package ca.valvinor.heathealth.domain;

import java.util.List;

/**
 * Weather data.
 */
public class WeatherData {
    public Temperature _temperature;
    public String _weatherSummary;
    public int _windSpeedAmount;
    public UnitKind _windSpeedUnit;
    public String _windDirection;
    public Temperature _todayLow;
    public Temperature _todayHigh;
    public List<WeatherForecastPart> _forecast;
    /**
     * Neither constructor sets iconCode or timestamp; they are assigned directly.
     */
    public String iconCode;
    public String timestamp;

    public WeatherData(
            Temperature temperature,
            String weatherSummary,
            int windSpeedAmount,
            UnitKind windSpeedUnit,
            String windDirection,
            Temperature todayLow,
            Temperature todayHigh,
            List<WeatherForecastPart> forecast) {
        _temperature = temperature;
        _weatherSummary = weatherSummary;
        _windSpeedAmount = windSpeedAmount;
        _windSpeedUnit = windSpeedUnit;
        _windDirection = windDirection;
        _todayLow = todayLow;
        _todayHigh = todayHigh;
        _forecast = forecast;
    }

    /**
     * Leaves every reference null and the wind speed at 0, so the has checks return false until
     * the fields are filled.
     */
    public WeatherData() {

    }

    public Temperature getTemperature() {
        return _temperature;
    }

    /**
     * The summary and today's low and high may be absent; these checks test for null and should be
     * called before the matching getter.
     */
    public boolean hasWeatherSummary() {
        return _weatherSummary != null;
    }

    public String getWeatherSummary() {
        return _weatherSummary;
    }

    public int getWindSpeedAmount() {
        return _windSpeedAmount;
    }

    public UnitKind getWindSpeedUnit() {
        return _windSpeedUnit;
    }

    public String getWindDirection() {
        return _windDirection;
    }

    public boolean hasTodayLow() {
        return _todayLow != null;
    }

    public Temperature getTodayLow() {
        return _todayLow;
    }

    public boolean hasTodayHigh() {
        return _todayHigh != null;
    }

    public Temperature getTodayHigh() {
        return _todayHigh;
    }

    public List<WeatherForecastPart> getForecast() {
        return _forecast;
    }
}
