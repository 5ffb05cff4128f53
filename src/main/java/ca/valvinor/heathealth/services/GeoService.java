/*
 * Fetches geo data listings and data sets from the service as JSON and turns them into domain
 * objects. Each public method wraps its work in an AppServiceAsyncTask handed to executeOperation
 * and returns the resulting Task. The work downloads a response with getContentAtServicePath,
 * parses a top-level JSON array and maps each element into a list sized to that array.
 * getAvailableGeoData yields regions with summaries of their data sets, and getGeoDataSet takes a
 * region and a data set name and fetches that set's entities.
 */
package ca.valvinor.heathealth.services;

import android.content.Context;

import bolts.Task;

import ca.valvinor.heathealth.Constants;
import ca.valvinor.heathealth.WLog;
import ca.valvinor.heathealth.activity.MainActivity;
import ca.valvinor.heathealth.dal.JSONHelper;
import ca.valvinor.heathealth.domain.GeoDataSetSummary;
import ca.valvinor.heathealth.domain.GeoEntity;
import ca.valvinor.heathealth.domain.Region;
import ca.valvinor.heathealth.domain.RegionGeoDataSets;
import ca.valvinor.heathealth.domain.errors.ServiceException;
import ca.valvinor.heathealth.infrastructure.AppServiceAsyncTask;
import ca.valvinor.heathealth.infrastructure.CancellationToken;
import ca.valvinor.heathealth.infrastructure.Preconditions;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GeoService extends AppService
{
	// ====================================================================================================
	// Methods - Public
	// ====================================================================================================

	// GetAvailableGeoData
	//----------------------------------------------------------------------------------------------------
	public Task<List<RegionGeoDataSets>> getAvailableGeoData(CancellationToken cancellationToken, MainActivity context)
	{
		WLog.i(Constants.LogTag, "Fetching available geo data..... (GeoService::getAvailableGeoData)");

		return executeOperation(new AppServiceAsyncTask<List<RegionGeoDataSets>>("Get Available Geo Data Data", cancellationToken, context)
		{
			@Override
			protected List<RegionGeoDataSets> onDoInBackground() throws ServiceException, JSONException, UnsupportedEncodingException
			{
				// The whole response body is read as a string before parsing. A body that is not a
				// JSON array makes the JSONArray constructor throw JSONException, which
				// onDoInBackground declares.
				String responseContent = getContentAtServicePath(Constants.GEO_DATASET, true);

				JSONTokener tokener = new JSONTokener(responseContent);
				JSONArray availableGeoDataJSON = new JSONArray(tokener);

				List<RegionGeoDataSets> availableGeoData = new ArrayList<RegionGeoDataSets>(availableGeoDataJSON.length());

				for(int rgds = 0; rgds < availableGeoDataJSON.length(); rgds++)
				{
					JSONObject regionGeoDataSetsJSON = availableGeoDataJSON.getJSONObject(rgds);

					// Each element must hold a geoDataSets array and a region object. getJSONArray
					// and getJSONObject throw JSONException if either key is missing, so one
					// malformed element fails the whole listing rather than being skipped.
					JSONArray dataSetsJSON = regionGeoDataSetsJSON.getJSONArray("geoDataSets");
					Region region = JSONHelper.parseRegionJSON(regionGeoDataSetsJSON.getJSONObject("region"));

					List<GeoDataSetSummary> dataSets = new ArrayList<GeoDataSetSummary>(dataSetsJSON.length());

					// An empty geoDataSets array still yields a RegionGeoDataSets entry, with an
					// empty list.
					for(int ds = 0; ds < dataSetsJSON.length(); ds++)
					{
						JSONObject dataSetJSON = dataSetsJSON.getJSONObject(ds);

						String dataSetName = dataSetJSON.getString("name");
						String dataSetNameFriendly = dataSetJSON.getString("nameFriendly");

						GeoDataSetSummary dataSetSummary = new GeoDataSetSummary(dataSetName, dataSetNameFriendly);

						dataSets.add(dataSetSummary);
					}

					RegionGeoDataSets regionGeoDataSets = new RegionGeoDataSets(region, dataSets);

					availableGeoData.add(regionGeoDataSets);
				}

				return availableGeoData;
			}
		});
	}

	// GetGeoDataSet
	//----------------------------------------------------------------------------------------------------
	public Task<List<GeoEntity>> getGeoDataSet(final Region geoDataRegion, final String dataSetName, CancellationToken cancellationToken, Context context)
	{
		// Both arguments feed the request path, so they are checked here, before any task is
		// created.
		Preconditions.shouldNotBeNull(geoDataRegion, "geoDataRegion");
		Preconditions.shouldNotBeNull(dataSetName, "dataSetName");

		WLog.i(Constants.LogTag, String.format("Fetching geo data set '%s' for region '%s'.....", dataSetName, geoDataRegion.getCode()) + " (GeoService::getGeoDataSet)");

		return executeOperation(new AppServiceAsyncTask<List<GeoEntity>>("Get Geo Data Set", cancellationToken, context)
		{
			@Override
			protected List<GeoEntity> onDoInBackground() throws ServiceException, JSONException, UnsupportedEncodingException
			{
				WLog.i(Constants.LogTag, String.format("Geo data set '%s' for region '%s retrieved", dataSetName, geoDataRegion.getCode()) + " (GeoService::onDoInBackground)");

				// The path template is filled with the region code first and the data set name
				// second.
				String responseContent = getContentAtServicePath(String.format(Constants.GEO_DATASET_REGION, geoDataRegion.getCode(), dataSetName), true);

				JSONTokener tokener = new JSONTokener(responseContent);
				JSONArray geoDataSetJSON = new JSONArray(tokener);

				List<GeoEntity> geoDataSet = new ArrayList<GeoEntity>(geoDataSetJSON.length());

				for(int ge = 0; ge < geoDataSetJSON.length(); ge++)
				{
					JSONObject geoEntityJSON = geoDataSetJSON.getJSONObject(ge);

					// Keys here are capitalised (Lat, Lon, Name, Desc), unlike the lower-case keys
					// of the listing response; getDouble and getString throw JSONException if any
					// of them is absent.
					double latitude = geoEntityJSON.getDouble("Lat");
					double longitude = geoEntityJSON.getDouble("Lon");
					String name = geoEntityJSON.getString("Name");
					String description = geoEntityJSON.getString("Desc");

					// The constructor takes description, name, longitude, latitude in that order,
					// the reverse of the order the fields are read above, so keep the arguments
					// aligned when editing.
					GeoEntity geoEntity = new GeoEntity(description, name, longitude, latitude);

					geoDataSet.add(geoEntity);
				}

				return geoDataSet;
			}
		});
	}
}
