/*
 * Fetches weather data from a remote service and turns the JSON replies into domain objects: the
 * list of regions, the current observation for a region, and the forecast periods for a region.
 * Each public method logs, then builds an AppServiceAsyncTask whose onDoInBackground downloads
 * text with getContentAtServiceDirectPath, parses it with org.json and maps it field by field. The
 * operation is passed to executeOperation, and the Bolts Task it yields is returned. The two
 * region-specific URLs are formatted from Constants with the API version and the region code.
 */
package ca.valvinor.heathealth.services;

import android.content.Context;

import bolts.Task;

import ca.valvinor.heathealth.Constants;
import ca.valvinor.heathealth.WLog;
import ca.valvinor.heathealth.dal.JSONHelper;
import ca.valvinor.heathealth.domain.Region;
import ca.valvinor.heathealth.domain.Temperature;
import ca.valvinor.heathealth.domain.UnitKind;
import ca.valvinor.heathealth.domain.WeatherData;
import ca.valvinor.heathealth.domain.WeatherForecastPart;
import ca.valvinor.heathealth.domain.errors.ServiceException;
import ca.valvinor.heathealth.infrastructure.AppServiceAsyncTask;
import ca.valvinor.heathealth.infrastructure.CancellationToken;
import ca.valvinor.heathealth.infrastructure.Preconditions;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WeatherService extends AppService {

    /**
     * Resolves to one Region per element of the top-level JSON array, in the same order; an empty
     * array yields an empty list.
     */
    public Task<ArrayList<Region>> getAvailableWeatherRegions(
            CancellationToken cancellationToken, Context context) {
        WLog.i(Constants.LogTag,
                "Fetching available weather regions..... (AirQualityService::getAvailableWeatherRegions)");

        AppServiceAsyncTask<ArrayList<Region>> operation = new AppServiceAsyncTask<ArrayList<Region>>(
                "Get Available Weather Regions", cancellationToken, context) {

            @Override
            protected ArrayList<Region> onDoInBackground()
                    throws ServiceException, JSONException,
                    UnsupportedEncodingException {
                String responseContent = getContentAtServiceDirectPath(
                        String.format(Constants.WEATHER_REGIONS, Constants.VERSION),
                        true);

                JSONTokener tokener = new JSONTokener(responseContent);
                // The reply must be a JSON array at its top level; an object or malformed text
                // makes the constructor throw JSONException, which onDoInBackground declares.
                JSONArray availableRegionsJSON = new JSONArray(tokener);
                ArrayList<Region> availableRegions = new ArrayList<>(
                        availableRegionsJSON.length());
                for (int index = 0; index < availableRegionsJSON.length(); index++) {
                    JSONObject regionJSON = availableRegionsJSON
                            .getJSONObject(index);
                    // Each element must itself be a JSON object, since getJSONObject throws
                    // JSONException otherwise, so one bad element fails the whole list rather than
                    // being skipped.
                    Region region = JSONHelper.parseRegionJSON(regionJSON);
                    availableRegions.add(region);
                }
                return availableRegions;
            }
        };
        return executeOperation(operation);
    }

    /**
     * regionCode is final so the anonymous operation can capture it and use it when
     * onDoInBackground formats the URL.
     */
    public Task<WeatherData> getWeatherData(final String regionCode,
                                                 CancellationToken cancellationToken,
                                                 Context context) {
        // Checked before logging or building the operation, so a null code fails at once in this
        // call rather than later inside the task.
        Preconditions.shouldNotBeNull(regionCode, "regionCode");

        WLog.i(Constants.LogTag,
                String.format(
                        "Fetching weather data for %s region.....",
                        regionCode)
                        + " (WeatherService::getWeatherData)");

        AppServiceAsyncTask<WeatherData> operation = new AppServiceAsyncTask<WeatherData>(
                "Get AQHI Data", cancellationToken, context) {

            @Override
            protected WeatherData onDoInBackground()
                    throws ServiceException, JSONException {
                String responseContent = getContentAtServiceDirectPath(
                        String.format(Constants.TEMP_OBSERVATION,
                                Constants.VERSION, regionCode),
                        false);

                JSONTokener tokener = new JSONTokener(responseContent);
                JSONArray temperatureArray = new JSONArray(tokener);
                // Only the first element of the reply array is read: an empty array makes
                // getJSONObject(0) throw JSONException, and any further elements are ignored.
                JSONObject weatherDataJSON = temperatureArray.getJSONObject(0);

                String value = weatherDataJSON.getString("temperature");
                UnitKind unit = JSONHelper.parseUnitKindJSON(weatherDataJSON.getString("temperatureUnits"));
                // The temperature arrives as a string and is rounded to a whole degree, so "21.5"
                // becomes 22 and "-3.5" becomes -3, because Math.round rounds halves upward; text
                // that is not a number throws the unchecked NumberFormatException.
                int temp = (int) Math.round(Double.parseDouble(value));
                Temperature temperature = new Temperature(temp, unit);
                String iconCode = weatherDataJSON.getString("iconCode");
                String timestamp = weatherDataJSON.getString("timestamp");
                // Fields are assigned directly on the new WeatherData, and iconCode and timestamp
                // keep the raw strings from the reply.
                WeatherData weatherData = new WeatherData();
                weatherData._temperature = temperature;
                weatherData.iconCode = iconCode;
                weatherData.timestamp = timestamp;
                return weatherData;
            }
        };
        return executeOperation(operation);
    }

    /**
     * Resolves to one WeatherForecastPart per array element, in reply order, each with its period
     * name, timestamp, rounded temperature and icon code.
     */
    public Task<ArrayList<WeatherForecastPart>> getWeatherDataForecast(final String regionCode,
                                            CancellationToken cancellationToken, Context context) {
        Preconditions.shouldNotBeNull(regionCode, "regionCode");

        WLog.i(Constants.LogTag,
                String.format(
                        "Fetching weather data forecast for %s region.....",
                        regionCode)
                        + " (WeatherService::getWeatherDataForecast)");

        AppServiceAsyncTask<ArrayList<WeatherForecastPart>> operation = new AppServiceAsyncTask<ArrayList<WeatherForecastPart>>(
                "Get AQHI Data", cancellationToken, context) {

            @Override
            protected ArrayList<WeatherForecastPart> onDoInBackground()
                    throws ServiceException, JSONException {
                String responseContent = getContentAtServiceDirectPath(
                        String.format(Constants.TEMP_FORECAST, Constants.VERSION,
                                regionCode), false);

                JSONTokener tokener = new JSONTokener(responseContent);
                JSONArray temperatureArray = new JSONArray(tokener);

                ArrayList<WeatherForecastPart> forecastParts = new ArrayList<WeatherForecastPart>();
                for (int i = 0; i < temperatureArray.length(); i++) {
                    JSONObject weatherDataJSON = temperatureArray.getJSONObject(i);
                    WeatherForecastPart forecast = new WeatherForecastPart();

                    // getString throws JSONException when a key is missing, so every element needs
                    // periodName, timestamp, temperature, temperatureUnits and iconCode or the
                    // whole forecast fails.
                    forecast.periodName = weatherDataJSON.getString("periodName");
                    forecast.timestamp = weatherDataJSON.getString("timestamp");

                    String value = weatherDataJSON.getString("temperature");
                    UnitKind unit = JSONHelper.parseUnitKindJSON(weatherDataJSON.getString("temperatureUnits"));
                    // Same rounding as the current observation: "14.4" gives 14 and "14.5" gives
                    // 15.
                    int temp = (int) Math.round(Double.parseDouble(value));
                    Temperature temperature = new Temperature(temp, unit);
                    forecast.temperature = temperature;

                    forecast.iconCode = weatherDataJSON.getString("iconCode");

                    forecastParts.add(forecast);
                }

                return forecastParts;
            }
        };
        return executeOperation(operation);
    }
}
