/*
 * Fetches Air Quality Health Index data from the backend and parses the JSON into domain objects.
 * Each public method builds an AppServiceAsyncTask whose onDoInBackground downloads a complete URL
 * with getContentAtServiceDirectPath, parses the text and returns the model, and executeOperation
 * starts it and hands back the Bolts Task. Connectivity, HTTP and JSON failures surface as a
 * failed Task instead of being thrown on the caller's thread.
 */
package ca.valvinor.heathealth.services;

import android.content.Context;

import bolts.Task;

import ca.valvinor.heathealth.Constants;
import ca.valvinor.heathealth.WLog;
import ca.valvinor.heathealth.dal.JSONHelper;
import ca.valvinor.heathealth.domain.AQHIData;
import ca.valvinor.heathealth.domain.AQHIForecastPart;
import ca.valvinor.heathealth.domain.Region;
import ca.valvinor.heathealth.domain.errors.ServiceException;
import ca.valvinor.heathealth.infrastructure.AppServiceAsyncTask;
import ca.valvinor.heathealth.infrastructure.CancellationToken;
import ca.valvinor.heathealth.infrastructure.JSONUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AirQualityService extends AppService {

	/**
	 * Expects the response to be a JSON array of region objects, each turned into a Region by
	 * JSONHelper in array order; an empty array gives an empty list.
	 */
	public Task<ArrayList<Region>> getAvailableAQHIRegions(CancellationToken cancellationToken, Context context) {
		WLog.i(Constants.LogTag, "Fetching available AQHI regions..... (AirQualityService::getAvailableAQHIRegions)");

		return executeOperation(new AppServiceAsyncTask<ArrayList<Region>>("Get Available AQHI Regions", cancellationToken,context) {
			@Override
            protected ArrayList<Region> onDoInBackground() throws ServiceException, JSONException, UnsupportedEncodingException {

				// The formatted AQHI_REGIONS value is used as the whole URL, so it must already
				// hold scheme and host; the base URL from getEndpointURL is not added.
				String responseContent = AirQualityService.this.getContentAtServiceDirectPath(String.format(Constants.AQHI_REGIONS, Constants.VERSION), true);

				JSONTokener tokener = new JSONTokener(responseContent);
				JSONArray availableRegionsJSON = new JSONArray(tokener);
				ArrayList<Region> availableRegions = new ArrayList<Region>(availableRegionsJSON.length());

				for (int r = 0; r < availableRegionsJSON.length(); r++) {
					JSONObject regionJSON = availableRegionsJSON.getJSONObject(r);
					Region region = JSONHelper.parseRegionJSON(regionJSON);	
					availableRegions.add(region);
				}
                
				return availableRegions;
            }
		});
	}
	
	public Task<AQHIData> getAQHIData(final String aqhiRegionCode, CancellationToken cancellationToken,Context context) {

		WLog.i(Constants.LogTag, String.format("Fetching AQHI data for %s region.....", aqhiRegionCode) + " (AirQualityService::getAQHIData)");

		AppServiceAsyncTask<AQHIData> operation = new AppServiceAsyncTask<AQHIData>("Get AQHI Data", cancellationToken, context) {
			@Override
            protected AQHIData onDoInBackground() throws ServiceException, JSONException {
                
				// AQHI_REGION takes the version, then the region code, and is likewise used as a
				// complete URL.
				String responseContent = AirQualityService.this.getContentAtServiceDirectPath(String.format(Constants.AQHI_REGION, Constants.VERSION,aqhiRegionCode), true);

				JSONTokener tokener = new JSONTokener(responseContent);
				JSONArray dataJSON = new JSONArray(tokener);

				// Only the first element of the response array is read; an empty array makes
				// getJSONObject throw JSONException, which fails the Task.
				JSONObject aqhiDataJSON = dataJSON.getJSONObject(0);

				// A missing or JSON-null observation is reported as 0.0.
				float observation = 0.0f;
				if (!aqhiDataJSON.isNull("observation")) {
					observation = (float)aqhiDataJSON.getDouble("observation");
				}

				Date timestamp = JSONUtils.parseDateJSON(aqhiDataJSON.getString("timestamp"));

				JSONObject forecastJSON = aqhiDataJSON.getJSONObject("forecast");
				JSONArray forecastPartsJSON = forecastJSON.getJSONArray("forecasts");

				List<AQHIForecastPart> forecastParts = new ArrayList<AQHIForecastPart>(forecastJSON.length());
				// Forecast parts are added in the order of the forecasts array.
				for (int fp = 0; fp < forecastPartsJSON.length(); fp++) {

					JSONObject forecastPartJSON = forecastPartsJSON.getJSONObject(fp);

					// A missing or null reading defaults to 3.0 and a missing period to null, so
					// each array element still yields one forecast part.
					float reading = 3.0f;
					String period = null;

					if (!forecastPartJSON.isNull("reading")) {
						reading = (float)forecastPartJSON.getDouble("reading");
					}
					if (!forecastPartJSON.isNull("period")) {
						period = forecastPartJSON.getString("period");
					}

					AQHIForecastPart forecastPart = new AQHIForecastPart(reading, period);
					forecastParts.add(forecastPart);
				}

				// Both issue times and the timestamp above must be present and parseable; a
				// missing key or bad date throws JSONException and fails the whole fetch.
				Date forecastIssuedAt = JSONUtils.parseDateJSON(forecastJSON.getString("issuedAt"));
				Date forecastNextIssuedAt = JSONUtils.parseDateJSON(forecastJSON.getString("nextIssueAt"));

				return new AQHIData(observation, timestamp, forecastParts, forecastIssuedAt, forecastNextIssuedAt);
            }
		};

		return executeOperation(operation);
	}

	
}
