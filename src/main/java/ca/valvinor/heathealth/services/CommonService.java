/*
 * Wraps each remote call in an AppServiceAsyncTask whose onDoInBackground fetches a service path,
 * parses the JSON reply into domain objects, and hands the operation to executeOperation to get
 * the bolts Task returned to the caller. The check* methods read a server timestamp and compare it
 * with the one kept in CacheHelper; when TimeHelper.needChange reports a change they advance the
 * stored time and clear the cached list, so the returned list is null. checksum and
 * openStreetMapSource only store a value in CacheHelper. getRegion makes no request: it chains on
 * LocationService's latest location and picks the nearest cached region.
 */
package ca.valvinor.heathealth.services;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import ca.valvinor.heathealth.CacheHelper;
import ca.valvinor.heathealth.Constants;
import ca.valvinor.heathealth.TimeHelper;
import ca.valvinor.heathealth.WLog;
import ca.valvinor.heathealth.dal.JSONHelper;
import ca.valvinor.heathealth.domain.AQHIObservation;
import ca.valvinor.heathealth.domain.Alerts;
import ca.valvinor.heathealth.domain.DashboardData;
import ca.valvinor.heathealth.domain.Dataset;
import ca.valvinor.heathealth.domain.GeoEntity;
import ca.valvinor.heathealth.domain.HeatAlert;
import ca.valvinor.heathealth.domain.Region;
import ca.valvinor.heathealth.domain.Regions;
import ca.valvinor.heathealth.domain.ServiceKind;
import ca.valvinor.heathealth.domain.Temperature;
import ca.valvinor.heathealth.domain.errors.ServiceException;
import ca.valvinor.heathealth.infrastructure.AppServiceAsyncTask;
import ca.valvinor.heathealth.infrastructure.CancellationToken;
import ca.valvinor.heathealth.infrastructure.JSONUtils;
import ca.valvinor.heathealth.infrastructure.Preconditions;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CommonService extends AppService
{
    @SuppressWarnings("unused")
    private Dictionary<ServiceKind, Region> _closestRegions;
    private LocationService _locationService;

    /**
     * The location service is required and null is rejected here. getRegion is the only method
     * that uses it, so without this check a null would only fail at that later call.
     */
    public CommonService(LocationService locationService)
    {
        Preconditions.shouldNotBeNull(locationService, "locationService");

        _locationService = locationService;
    }

    /**
     * Resolves everything the dashboard shows for one region in a single request. The reply must
     * be an object holding closestRegions, currentTemperature and currentAQHIObservation, because
     * a missing key makes getJSONArray or getJSONObject throw JSONException out of
     * onDoInBackground. activeHeatAlert may be absent or null.
     */
    public Task<DashboardData> getDashboardData(final Region region, CancellationToken cancellationToken, Context context)
    {
        WLog.i(Constants.LogTag, "Fetching dashboard data..... (CommonService::getDashboardData)");
        AppServiceAsyncTask<DashboardData> operation = new AppServiceAsyncTask<DashboardData>("Get Dashboard Data", cancellationToken, context) {
            @Override
            protected DashboardData onDoInBackground() throws ServiceException, JSONException, UnsupportedEncodingException {

                // Locale.US keeps the decimal separator a dot on any device locale, and %f prints
                // six decimals: lat 45.42 and lon -75.69 give
                // dashboard?lat=45.420000&long=-75.690000.
                String responseContent = getContentAtServicePath(
                        String.format(Locale.US, "dashboard?lat=%f&long=%f", region.lat, region.lon), false);
                JSONTokener tokener = new JSONTokener(responseContent);
                JSONObject dashboardDataJSON = new JSONObject(tokener);

                // Parse regions JSON array
                JSONArray closestRegionsJSON = dashboardDataJSON.getJSONArray("closestRegions");
                // Keyed by service kind, so two entries with the same serviceName leave only the
                // later region in the map.
                Map<ServiceKind, Region> closestRegions = new HashMap<ServiceKind, Region>(closestRegionsJSON.length());
                for (int i = 0; i < closestRegionsJSON.length(); i++)
                {
                    JSONObject regionMappingDTO = closestRegionsJSON.getJSONObject(i);
                    String serviceName = regionMappingDTO.getString("serviceName");
                    try
                    {
                        // valueOf needs the exact enum constant name. Any other name throws
                        // IllegalArgumentException, which the catch below logs and the loop then
                        // skips, so one unknown kind drops only its own entry.
                        ServiceKind serviceKind = ServiceKind.valueOf(serviceName);
                        Region serviceRegion = JSONHelper.parseRegionJSON(regionMappingDTO.getJSONObject("region"));
                        closestRegions.put(serviceKind, serviceRegion);
                    }
                    catch (IllegalArgumentException exception)
                    {
                        // Log unknown service kind as a non-fatal exception
                        WLog.sendException(exception);
                    }
                }

                // Parse actual temperature
                Temperature temperature = JSONHelper.parseTemperatureJSON(dashboardDataJSON.getJSONObject("currentTemperature"));

                // Parse current AQHI observation
                JSONObject currentAQHIObservationJSON = dashboardDataJSON.getJSONObject("currentAQHIObservation");
                // The timestamp string goes through JSONUtils.parseDateJSON, and the observation
                // must be numeric, otherwise getDouble throws JSONException.
                Date timestamp = JSONUtils.parseDateJSON(currentAQHIObservationJSON.getString("timestamp"));
                double value = currentAQHIObservationJSON.getDouble("observation");
                AQHIObservation currentAQHIObservation = new AQHIObservation(timestamp, value);

                // Parse heat alert
                HeatAlert activeHeatAlert = JSONHelper.parseHeatAlert(!dashboardDataJSON.isNull("activeHeatAlert") ?
                        dashboardDataJSON.getJSONObject("activeHeatAlert") : null);

                // Construct and return DashboardData
                DashboardData dashboardData = new DashboardData(closestRegions, temperature, currentAQHIObservation, activeHeatAlert);
                WLog.i(Constants.LogTag, "Dashboard data fetched successfully (CommonService::onDoInBackground)");
                return dashboardData;
            }
        };
        return executeOperation(operation);
    }

    /**
     * Compares the server's region update time with the cached Regions. If the cache exists and
     * needChange finds it out of date, the stored time advances and the list is cleared, so the
     * task returns null. If there is no cache, a new Regions stamped with the server time is
     * stored, and the task returns whatever list that new object holds.
     */
    public Task<ArrayList<Region>> checkRegions(CancellationToken cancellationToken, final Context context){
        WLog.i(Constants.LogTag, "checking region data..... (CommonService::checkRegions)");

        AppServiceAsyncTask<ArrayList<Region>> operation = new AppServiceAsyncTask<ArrayList<Region>>("Check Regions", cancellationToken,context) {
            @Override
            protected ArrayList<Region> onDoInBackground() throws ServiceException, JSONException, UnsupportedEncodingException {


                String responseContent = getContentAtServiceDirectPath(String.format(Constants.CHECK_REGIONS, Constants.VERSION), false);

                JSONTokener tokener = new JSONTokener(responseContent);
                JSONArray timeJSON = new JSONArray(tokener);

                // Only the first element of the reply array is read. An empty array makes
                // getJSONObject(0) throw JSONException.
                String timeStamp = timeJSON.getJSONObject(0).getString("regionLastUpdateTimestamp");
                Regions regions = CacheHelper.getInstance(context).getRegions();
                if(regions != null) {
                    // The Regions instance from the cache is updated directly here. Only a newly
                    // created instance goes through setRegions.
                    if(TimeHelper.needChange(timeStamp, regions.mDateTime)){
                        regions.mDateTime = TimeHelper.convertStringToTime(timeStamp);
                        regions.regions = null;
                    }
                }else {
                    regions = new Regions();
                    regions.mDateTime = TimeHelper.convertStringToTime(timeStamp);
                    CacheHelper.getInstance(context).setRegions(regions);
                }
                return regions.regions;
            }

        };
        return executeOperation(operation);
    }
    /**
     * Downloads the full region list and maps each element to a Region from regionId, regionName,
     * regionCode, lat and lon. Every key is required, since the typed getters throw on a missing
     * or wrongly typed value.
     */
    public Task<ArrayList<Region>> getRegions(CancellationToken cancellationToken, final Context context)
    {
        WLog.i(Constants.LogTag, "Fetching region data..... (CommonService::getRegions)");

        AppServiceAsyncTask<ArrayList<Region>> operation = new AppServiceAsyncTask<ArrayList<Region>>("Get Regions", cancellationToken,context) {
            @Override
            protected ArrayList<Region> onDoInBackground() throws ServiceException, JSONException, UnsupportedEncodingException {


                String responseContent = getContentAtServiceDirectPath(String.format(Constants.REGIONS, Constants.VERSION), false);

                JSONTokener tokener = new JSONTokener(responseContent);
				JSONArray regionJSON = null;
                ArrayList<Region> list = null;
                // A JSONException from the array parse or from any element lands in the catch, and
                // the regions already added are dropped with the list.
                try{
                    regionJSON = new JSONArray(tokener);
                    list = new ArrayList<Region>();

                    for (int i = 0; i < regionJSON.length(); i++)
                    {
                        JSONObject regionDTO = regionJSON.getJSONObject(i);
                        Region city = new Region();
                        city.regionId = regionDTO.getInt("regionId");
                        city.setName(regionDTO.getString("regionName"));
                        city.setCode(regionDTO.getString("regionCode"));
                        city.lat = regionDTO.getDouble("lat");
                        city.lon = regionDTO.getDouble("lon");
                        list.add(city);
                    }
                }catch(JSONException ex){
                    // The failure path expects the body to be an object with an error key.
                    // Otherwise new JSONObject or getString throws JSONException, and that
                    // exception leaves onDoInBackground instead of the failure being posted. When
                    // both succeed, the original exception is posted to onPostExecuteFailed on the
                    // main thread and the task result is null.
                    JSONObject object = new JSONObject(responseContent);
                    object.getString("error");
                    postExecuteFailedOnMainThread(ex);
                    list = null;
                }
                return list;
            }

            // Adds a user-visible toast on top of the base failure handling. The catch block in
            // onDoInBackground also posts the same handler to the main thread.
            @Override
            protected void onPostExecuteFailed(Exception error) {
                // The base handling runs first, then a long toast. makeText uses the captured
                // context, which is why the method parameter is final.
                super.onPostExecuteFailed(error);
                Toast.makeText(context, "City not found.", Toast.LENGTH_LONG).show();
            }
        };
        return executeOperation(operation);
    }

    /**
     * Loads the datasets for one region code, reading datasetCode and datasetName from each
     * element. Its failure path works like getRegions' and shows its own toast.
     */
    public Task<ArrayList<Dataset>> getDatasets(CancellationToken cancellationToken, final Context context, final String regionCode)
    {
        WLog.i(Constants.LogTag, "Fetching dataset data..... (CommonService::getDatasets)");

        AppServiceAsyncTask<ArrayList<Dataset>> operation = new AppServiceAsyncTask<ArrayList<Dataset>>("Get dataset", cancellationToken,context) {
            @Override
            protected ArrayList<Dataset> onDoInBackground() throws ServiceException, JSONException, UnsupportedEncodingException {


                // GET_DATASETS takes the version first and the region code second as its format
                // arguments.
                String responseContent = getContentAtServiceDirectPath(String.format(Constants.GET_DATASETS, Constants.VERSION, regionCode), false);

                JSONTokener tokener = new JSONTokener(responseContent);
                JSONArray datasetJSON = null;
                ArrayList<Dataset> list = null;
                try{
                    datasetJSON = new JSONArray(tokener);
                    list = new ArrayList<Dataset>();

                    for (int i = 0; i < datasetJSON.length(); i++)
                    {
                        JSONObject datasetDTO = datasetJSON.getJSONObject(i);
                        Dataset dataset = new Dataset();
                        dataset.datasetCode = datasetDTO.getString("datasetCode");
                        dataset.datasetName = datasetDTO.getString("datasetName");
                        list.add(dataset);
                    }
                }catch(JSONException ex){
                    JSONObject object = new JSONObject(responseContent);
                    object.getString("error");
                    postExecuteFailedOnMainThread(ex);
                    list = null;
                }
                return list;
            }

            @Override
            protected void onPostExecuteFailed(Exception error) {
                super.onPostExecuteFailed(error);
                Toast.makeText(context, "No cool place found.", Toast.LENGTH_LONG).show();
            }
        };
        return executeOperation(operation);
    }
    /**
     * Same timestamp check as checkRegions, but against the Region cached under regionCode. An
     * uncached region yields null and nothing is stored. A changed timestamp advances
     * region.mDateTime and clears its datasets, so the result is null as well.
     */
    public Task<ArrayList<Dataset>> checkDatasets(CancellationToken cancellationToken, final Context context, final String regionCode){

        WLog.i(Constants.LogTag, "checking datasets data..... (CommonService::checkDatasets)");

        AppServiceAsyncTask<ArrayList<Dataset>> operation = new AppServiceAsyncTask<ArrayList<Dataset>>("Check datasets", cancellationToken,context) {
            @Override
            protected ArrayList<Dataset> onDoInBackground() throws ServiceException, JSONException, UnsupportedEncodingException {


                String responseContent = getContentAtServiceDirectPath(String.format(Constants.CHECK_DATASETS, Constants.VERSION, regionCode), false);

                JSONTokener tokener = new JSONTokener(responseContent);
                JSONArray timeJSON = new JSONArray(tokener);

                String timeStamp = timeJSON.getJSONObject(0).getString("datasetLastUpdateTimestamp");

                Region region = CacheHelper.getInstance(context).getRegionByCode(regionCode);
                if(region != null) {
                    if(TimeHelper.needChange(timeStamp, region.mDateTime)){
                        region.mDateTime = TimeHelper.convertStringToTime(timeStamp);
                        region.mDatasets = null;
                    }
                }
                return region != null ? region.mDatasets : null;
            }

        };
        return executeOperation(operation);
    }
    /**
     * Stores the checksum from the first element of the reply in CacheHelper. The task carries no
     * value, only completion or failure.
     */
    public Task<Void> checksum(CancellationToken cancellationToken, final Context context){
        WLog.i(Constants.LogTag, "checking checksum data..... (CommonService::checksum)");
        AppServiceAsyncTask<Void> operation = new AppServiceAsyncTask<Void>("Check checksum", cancellationToken,context) {
            @Override
            protected Void onDoInBackground() throws ServiceException, JSONException, UnsupportedEncodingException {


                String responseContent = getContentAtServiceDirectPath(String.format(Constants.CHECK_SUM, Constants.VERSION), false);

                JSONTokener tokener = new JSONTokener(responseContent);
                JSONArray checksumJSON = new JSONArray(tokener);

                String checksum = checksumJSON.getJSONObject(0).getString("checksum");
                CacheHelper.getInstance(context).setChecksum(checksum);
                return null;
            }

        };
        return executeOperation(operation);
    }

    /**
     * Reads osmURL from the first array element and caches it. Unlike the other calls, OPEN_MAP is
     * used as the path as is, with no version formatted in.
     */
    public Task<Void> openStreetMapSource(CancellationToken cancellationToken, final Context context){
        WLog.i(Constants.LogTag, "openStreetMapSource data..... (CommonService::checksum)");
        AppServiceAsyncTask<Void> operation = new AppServiceAsyncTask<Void>("Check checksum", cancellationToken,context) {
            @Override
            protected Void onDoInBackground() throws ServiceException, JSONException, UnsupportedEncodingException {


                String responseContent = getContentAtServiceDirectPath(Constants.OPEN_MAP, false);

                JSONTokener tokener = new JSONTokener(responseContent);
                JSONArray sourceJSON = new JSONArray(tokener);

                String url = sourceJSON.getJSONObject(0).getString("osmURL");
                CacheHelper.getInstance(context).setOpenStreetMapSource(url);
                return null;
            }

        };
        return executeOperation(operation);
    }

    /**
     * Loads the geosites of one dataset in one region. The element keys are capitalized (Desc,
     * Lat, Lon, Name, ID), unlike the camel-case keys in the other replies. Parse failures take
     * the same error-object path as in getRegions.
     */
    public Task<ArrayList<GeoEntity>> getGeosites(CancellationToken cancellationToken, final Context context, final String regionCode, final String datasetCode)
    {
        WLog.i(Constants.LogTag, "Fetching geosites data..... (CommonService::getGeosites)");
        AppServiceAsyncTask<ArrayList<GeoEntity>> operation = new AppServiceAsyncTask<ArrayList<GeoEntity>>("Get geosites", cancellationToken,context) {
            @Override
            protected ArrayList<GeoEntity> onDoInBackground() throws ServiceException, JSONException, UnsupportedEncodingException {


                // The format arguments are the version, the region code and the dataset code, in
                // that order.
                String responseContent = getContentAtServiceDirectPath(String.format(Constants.GET_GEO_SITES, Constants.VERSION, regionCode, datasetCode), false);

                JSONTokener tokener = new JSONTokener(responseContent);
                JSONArray geositeJSON = null;
                ArrayList<GeoEntity> list = null;
                try{
                    geositeJSON = new JSONArray(tokener);
                    list = new ArrayList<GeoEntity>();

                    for (int i = 0; i < geositeJSON.length(); i++)
                    {
                        JSONObject geositeDTO = geositeJSON.getJSONObject(i);
                        GeoEntity geosite = new GeoEntity();
                        geosite._description = geositeDTO.getString("Desc");
                        geosite._latitude = geositeDTO.getDouble("Lat");
                        geosite._longitude = geositeDTO.getDouble("Lon");
                        geosite._name = geositeDTO.getString("Name");
                        geosite._id = geositeDTO.getInt("ID");
                        list.add(geosite);
                    }
                }catch(JSONException ex){
                    JSONObject object = new JSONObject(responseContent);
                    object.getString("error");
                    postExecuteFailedOnMainThread(ex);
                    list = null;
                }
                return list;
            }

            @Override
            protected void onPostExecuteFailed(Exception error) {
                super.onPostExecuteFailed(error);
                Toast.makeText(context, "No cool place found.", Toast.LENGTH_LONG).show();
            }
        };
        return executeOperation(operation);
    }

    /**
     * Timestamp check for the geosites of a cached dataset, found by dataset code and region code.
     * The outcomes match checkDatasets, with dataset.mGeosites cleared on a change.
     */
    public Task<ArrayList<GeoEntity>> checkGeosites(CancellationToken cancellationToken, final Context context, final String regionCode, final String datasetCode){

        WLog.i(Constants.LogTag, "checking geo sites data..... (CommonService::checkGeosites)");

        AppServiceAsyncTask<ArrayList<GeoEntity>> operation = new AppServiceAsyncTask<ArrayList<GeoEntity>>("Check datasets", cancellationToken,context) {
            @Override
            protected ArrayList<GeoEntity> onDoInBackground() throws ServiceException, JSONException, UnsupportedEncodingException {


                String responseContent = getContentAtServiceDirectPath(String.format(Constants.CHECK_GEO_SITES, Constants.VERSION, regionCode, datasetCode), false);

                JSONTokener tokener = new JSONTokener(responseContent);
                JSONArray timeJSON = new JSONArray(tokener);
                String timeStamp = timeJSON.getJSONObject(0).getString("geositeLastUpdateTimestamp");
                Dataset dataset = CacheHelper.getInstance(context).getDatasetByCode(datasetCode, regionCode);
                if(dataset != null) {
                    if(TimeHelper.needChange(timeStamp, dataset.mDateTime)){
                        dataset.mDateTime = TimeHelper.convertStringToTime(timeStamp);
                        dataset.mGeosites = null;
                    }
                }
                return dataset != null ? dataset.mGeosites : null;
            }

        };
        return executeOperation(operation);
    }

    /**
     * isTemp picks the temperature alert path or the AQHI one. Both replies are a single object
     * and are parsed the same way.
     */
    public Task<Alerts> checkAlert(CancellationToken cancellationToken, final Context context, final boolean isTemp){

        WLog.i(Constants.LogTag, "checking alerts data..... (CommonService::checkGeosites)");

        AppServiceAsyncTask<Alerts> operation = new AppServiceAsyncTask<Alerts>("Check datasets", cancellationToken,context) {
            @Override
            protected Alerts onDoInBackground() throws ServiceException, JSONException, UnsupportedEncodingException {

                String responseContent = null;
                if(isTemp) {
                    responseContent = getContentAtServiceDirectPath(String.format(Constants.TEMP_ALERT, Constants.VERSION), false);
                }else{
                    responseContent = getContentAtServiceDirectPath(String.format(Constants.AQHI_ALERT, Constants.VERSION), false);
                }
                JSONTokener tokener = new JSONTokener(responseContent);
                JSONObject alertJson = new JSONObject(tokener);
                Alerts alert = null;
                // Without a msg key there is no alert and the task result is null. With one,
                // cities must also be present, since getJSONArray throws on a missing key. Each
                // entry is stored through toString, so numeric entries become text too.
                if(alertJson.has("msg")) {
                    alert = new Alerts();
                    alert.mCities = new ArrayList<String>();
                    JSONArray cities = alertJson.getJSONArray("cities");
                    alert.msg = alertJson.getString("msg");
                    if (cities != null) {
                        for (int i = 0; i < cities.length(); i++) {
                            alert.mCities.add(cities.get(i).toString());
                        }
                    }
                }
                return alert;
            }

        };
        return executeOperation(operation);
    }

    /**
     * Once the latest location task finishes, its failure is passed on as a failed task. On
     * success the result is the closest cached region, marked as the current location and carrying
     * the user's own coordinates instead of the region's.
     */
    public Task<Region> getRegion(final ArrayList<Region> regions, final Context context) {

        return _locationService.getLatestUserLocation().continueWithTask(new Continuation<Location, Task<Region>>() {
            @Override
            public Task<Region> then(Task<Location> userLocationTask) throws Exception {
                // Check for exception in userLocation task
                Task<Region> task;
                if (userLocationTask.getError() != null) {
                    WLog.i(Constants.LogTag, "Could not determine user location (CommonService::then)");
                    task = Task.forError(userLocationTask.getError());
                } else {

                    Location userLocation = userLocationTask.getResult();
                    // The flag and coordinates below are set on the value returned by copy(), and
                    // that same value is what setPreviousRegion receives and the task returns.
                    Region closestRegion = CacheHelper.getInstance(context).findClosestRegion(userLocation).copy();
                    closestRegion.isCurrentLocation = true;
                    closestRegion.lat = userLocation.getLatitude();
                    closestRegion.lon = userLocation.getLongitude();
                    CacheHelper.getInstance(context).setPreviousRegion(closestRegion);

                    task = Task.forResult(closestRegion);
                }

                return task;
            }
        });
    }

    /**
     * type selects the text: Constants.TEMP for temperature, Constants.AQHI for AQHI,
     * Constants.GENERAL for general, Constants.COMBINED for combined. Any other value leaves url
     * empty, so formatting yields an empty path.
     */
    public Task<String>getShareText(CancellationToken cancellationToken, final Context context, final int type){

        WLog.i(Constants.LogTag, "get share text.... (CommonService::getShareText)");

        AppServiceAsyncTask<String> operation = new AppServiceAsyncTask<String>("get share text", cancellationToken,context) {
            @Override
            protected String onDoInBackground() throws ServiceException, JSONException, UnsupportedEncodingException {

                String url = "";
                switch (type){
                    case Constants.TEMP:
                        url = Constants.SHARE_TEMP_TEXT;
                        break;
                    case Constants.AQHI:
                        url = Constants.SHARE_AQHI_TEXT;
                        break;
                    case Constants.GENERAL:
                        url = Constants.SHARE_GENERAL_TEXT;
                        break;
                    case Constants.COMBINED:
                        url = Constants.SHARE_COMBINE_TEXT;
                        break;
                }


                String responseContent = getContentAtServiceDirectPath(String.format(url, Constants.VERSION), false);

                JSONTokener tokener = new JSONTokener(responseContent);
                JSONObject json = new JSONObject(tokener);

                // A reply without msg gives a null result rather than a failed task.
                if(json.has("msg")) {
                    return json.getString("msg");
                }
                return null;
            }

        };
        return executeOperation(operation);
    }

    /**
     * Reads the first element of the reply array and returns its msg only when msgID equals 1. Any
     * other id, or no msgID at all, gives null.
     */
    public Task<String>getDisableText(CancellationToken cancellationToken, final Context context){
        WLog.i(Constants.LogTag, "get disable text.... (CommonService::getShareText)");

        AppServiceAsyncTask<String> operation = new AppServiceAsyncTask<String>("get disable text", cancellationToken,context) {
            @Override
            protected String onDoInBackground() throws ServiceException, JSONException, UnsupportedEncodingException {

                String responseContent = getContentAtServiceDirectPath(String.format(Constants.DISABLE_APP, Constants.VERSION), false);

                JSONTokener tokener = new JSONTokener(responseContent);
                JSONArray jsonArray = new JSONArray(tokener);
                JSONObject json = jsonArray.getJSONObject(0);

                if(json.has("msgID")) {
                    int id = json.getInt("msgID");
                    if(id == 1) {
                        return json.getString("msg");
                    }
                }
                return null;
            }

        };
        return executeOperation(operation);

    }
}
