/*
 * Shows places on a map, chosen first by region and then by dataset, and lets the user jump to
 * their own location. onCreateView wires the views, then starts the tile-source lookup and
 * checkRegions. A region picked in the region picker leads to checkDataSets, and a dataset picked
 * in the spinner leads to checkGeosites, whose list hydrateMap turns into markers. A check step
 * that gets a null result calls its fetch step, which stores the download in CacheHelper; faulted
 * requests fall back to that cache. All requests share _cancelToken, and the fetch steps read the
 * current region and dataset codes from fields.
 */
package ca.valvinor.heathealth.activity;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import ca.valvinor.heathealth.App;
import ca.valvinor.heathealth.CacheHelper;
import ca.valvinor.heathealth.Commons;
import ca.valvinor.heathealth.Constants;
import ca.valvinor.heathealth.R;
import ca.valvinor.heathealth.WLog;
import ca.valvinor.heathealth.domain.Dataset;
import ca.valvinor.heathealth.domain.GeoEntity;
import ca.valvinor.heathealth.domain.Region;
import ca.valvinor.heathealth.domain.Regions;
import ca.valvinor.heathealth.infrastructure.CancellationToken;
import ca.valvinor.heathealth.infrastructure.NoConnectionException;
import ca.valvinor.heathealth.services.CommonService;
import ca.valvinor.heathealth.services.GeoService;
import ca.valvinor.heathealth.services.LocationService;
import ca.valvinor.heathealth.services.ServiceLocator;
import ca.valvinor.heathealth.views.RegionPicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class BlackberryMapFragment extends AppFragment {
    /**
     * Zoom applied once after the view is laid out; hydrateMap later overrides it with zoomToSpan.
     */
    private static final int DEFAULT_ZOOM_AMOUNT = 12;

    private LocationService _locationService;

    private CommonService _commonService;

    private ProgressBar mLoadingIndicator;

    private Dataset _currentDataSet;

    private TextView mNoPlaceText;

    private TextView mNoCityText;

    private GeoService _geoService;

    private Location _userLocation;

    /**
     * Not read or written by any method here.
     */
    private HashMap<String, GeoEntity> _markerMappings;

    private List<GeoEntity> _currentGeoDataSet;

    /**
     * One token shared by every service request started by this fragment, so a single cancel in
     * onDestroy ends all of them.
     */
    private CancellationToken _cancelToken;

    private RegionPicker _regionPicker;

    /**
     * Datasets of the current region, in the same order as the spinner items built by
     * hydrateDataSetPicker, so a spinner position indexes straight into this list.
     */
    private ArrayList<Dataset> _currentDataSets;

    /**
     * Regions in the same order as the names given to the region picker, so the picker's index
     * maps directly to an entry here.
     */
    private ArrayList<Region> _regionList;

    private MapView _mapView;

    private boolean _isLoaded;

    private Spinner _dataSetPicker;

    protected ResourceProxy mResourceProxy;

    private Region mCurrentRegion;

    /**
     * Code of the selected region; checkRegions may seed it from the previously cached region, and
     * fetchRegions, fetchDatasets and fetchGeosites read it instead of taking a parameter.
     */
    private String mCurrentRegionCode;

    /**
     * Code of the selected dataset, set by the spinner listener and read by fetchGeosites and its
     * cache fallback.
     */
    private String mCurrentDatasetCode;

    /**
     * Latest overlay created by showAnimateTo; kept so it can stop its location updates before it
     * is replaced or the overlays are cleared.
     */
    private MyLocationNewOverlay myLocationoverlay;

    /**
     * True until the first successful hydrateMap, which uses it to apply a one-time extra zoom.
     */
    private boolean mFirstTime = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Services are resolved before anything else because fetchOpenStreetMapSource and
        // checkRegions, called at the end of this method, use _commonService straight away.
        _locationService = ServiceLocator.resolveLocationService();
        _commonService = ServiceLocator.resolveCommonService();
        _geoService = ServiceLocator.resolveGeoService();
        ((MainActivity) getActivity()).displayBottomBar(false);
        ((MainActivity) getActivity()).hideActionBar();
        ((MainActivity) getActivity()).showBackBar();
        ((MainActivity) getActivity()).showRightIcon();
        ((MainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.usefulLocation));
        // All views are looked up before the requests start, since the request callbacks touch the
        // picker, spinner and loading indicator.
        View fragmentView = inflater.inflate(R.layout.map_blackberry_screen, container, false);
        mLoadingIndicator = ((ProgressBar) fragmentView.findViewById(R.id.loading_indicator));
        _dataSetPicker = ((Spinner) fragmentView.findViewById(R.id.dataSetPicker));
        mNoPlaceText = ((TextView) fragmentView.findViewById(R.id.no_place_text));
        mNoCityText = ((TextView) fragmentView.findViewById(R.id.no_city_text));
        ImageView myLocation = (ImageView) fragmentView.findViewById(R.id.my_location);
        ImageView dataSetPickerIcon = ((ImageView) fragmentView.findViewById(R.id.dataSetPickerIcon));
        dataSetPickerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon has no picker of its own; it opens the spinner's dropdown as if the
                // spinner itself had been tapped.
                _dataSetPicker.performClick();
            }
        });
        _regionPicker = ((RegionPicker) fragmentView.findViewById(R.id.regionPicker));
        _mapView = (MapView) fragmentView.findViewById(R.id.mapView);
        // Zoom buttons are turned off and pinch zoom is used instead. MAPNIK is only the starting
        // tile source; fetchOpenStreetMapSource may replace it once its lookup finishes.
        _mapView.setBuiltInZoomControls(false);
        _mapView.setMultiTouchControls(true);
        _mapView.setTileSource(TileSourceFactory.MAPNIK);
        mResourceProxy = new ResourceProxyImpl(inflater.getContext().getApplicationContext());

        _dataSetPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections that arrive while no datasets are loaded, such as after locateUser
                // cleared the list, are ignored.
                if (_currentDataSets == null || _currentDataSets.isEmpty()) {
                    return;
                }

                // Position maps to a dataset because hydrateDataSetPicker adds names in list
                // order; for example position 2 is the third dataset.
                _currentDataSet = _currentDataSets.get(position);

                mCurrentDatasetCode = _currentDataSet.datasetCode;
                checkGeosites(mCurrentRegionCode, mCurrentDatasetCode);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        _regionPicker.setDelegate(new RegionPicker.RegionPickerDelegate() {

            @Override
            public void regionWasSelected(int index) {
                // The index comes from the picker, whose names were built from _regionList in the
                // same order by setRegionPicker.
                mCurrentRegion = _regionList.get(index);
                mCurrentRegionCode = mCurrentRegion.getCode();
                checkDataSets(mCurrentRegionCode);
            }

            @Override
            public void requestAvailableRegions() {

            }

            @Override
            public void locateUser() {
                // Clearing the list makes the spinner listener ignore selections until datasets
                // are loaded again for a region.
                _currentDataSets = null;
            }
        });

        myLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap adds a fresh location overlay; see showAnimateTo.
                showAnimateTo(_mapView);
            }
        });

        // Sets the initial zoom once the map view is ready
        _mapView.post(new Runnable() {
            @Override
            public void run() {
                _mapView.getController().setZoom(DEFAULT_ZOOM_AMOUNT);
            }
        });
        // Created before the two calls below, which both pass it to their requests.
        _cancelToken = new CancellationToken();

        fetchOpenStreetMapSource();
        checkRegions();

        return fragmentView;
    }

    private void fetchOpenStreetMapSource() {
        // Whatever the service does, the callback reads the source from the cache, so the service
        // call's only effect relied on here is its completion.
        _commonService.openStreetMapSource(_cancelToken, App.getAppContext()).continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                // A cancelled fetch means the screen is gone, so nothing is applied.
                if (task.isCancelled()) {
                    return null;
                }
                // The value is read from the cache, not from the task result. This runs on success
                // and on failure, so a failed fetch falls back to any previously cached source.
                String source = CacheHelper.getInstance(getActivity().getApplicationContext()).getOpenStreetMapSource();
                if (source != null) {
                    // When the cached source contains that host marker, tiles switch to a source
                    // with zoom levels 0 to 18, 256-pixel tiles in .jpg, spread over four base
                    // addresses; any other source keeps MAPNIK.
                    if (source.contains("mqcdn")) {
                        _mapView.setTileSource(new XYTileSource("MapQuest", ResourceProxy.string.mapquest_osm, 0, 18, 256, ".jpg", new String[]
                                        {
                                                "http://otile1.mqcdn.com/tiles/1.0.0/map/",
                                                "http://otile2.mqcdn.com/tiles/1.0.0/map/",
                                                "http://otile3.mqcdn.com/tiles/1.0.0/map/",
                                                "http://otile4.mqcdn.com/tiles/1.0.0/map/"
                                        }
                                )
                        );
                    }
                }

                return null;
            }
        });
    }

    @Override
    public void onResume() {
        // The bottom bar is hidden again on every resume, not only when the view is first created.
        super.onResume();

        ((MainActivity) getActivity()).displayBottomBar(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending requests end cancelled, so no late callback reaches the detached activity.
        _cancelToken.cancel();
    }

    private void checkRegions() {

        _regionPicker.markAsLoading();
        // The dataset spinner stays hidden until hydrateDataSetPicker has datasets for a region.
        _dataSetPicker.setVisibility(View.INVISIBLE);

        // The last region the user saw, if the cache has one, becomes the starting selection.
        if (CacheHelper.getInstance(getActivity().getApplicationContext()).getPreviousRegion() != null) {
            mCurrentRegionCode = CacheHelper.getInstance(getActivity().getApplicationContext()).getPreviousRegion().getCode();

        }
        _commonService.checkRegions(_cancelToken, App.getAppContext())
                .continueWith(new Continuation<ArrayList<Region>, Object>() {
                    @Override
                    public Object then(Task<ArrayList<Region>> task) throws Exception {
                        if (task.isCancelled()) {
                            // Only the loading indicator is reset on cancel; the pickers are left
                            // as they are.
                            mLoadingIndicator.setVisibility(View.GONE);
                        }
                        else if (task.isFaulted()) {
                            mLoadingIndicator.setVisibility(View.GONE);

                            Exception error = task.getError();
                            if (error instanceof NoConnectionException) {
                                Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                            }
                            else {
                                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                            // On failure the cached region list is used; if it has none, the
                            // picker is left untouched.
                            Regions regions = CacheHelper.getInstance(getActivity().getApplicationContext()).getRegions();

                            if(regions.regions != null) {
                                setRegionPicker(regions.regions);
                                if(mCurrentRegionCode == null){
                                    // With no remembered region the first cached region is chosen;
                                    // for cached regions [A, B, C] the code of A is used and
                                    // getRegionIndex gives index 0.
                                    mCurrentRegionCode = CacheHelper.getInstance(getActivity().getApplicationContext()).getRegions().regions.get(0).getCode();
                                }
                                _regionPicker.setCurrentRegionIndex(CacheHelper.getInstance(getActivity().getApplicationContext()).getRegionIndex(mCurrentRegionCode));
                            }
                        }
                        else {
                            // A null list from checkRegions sends the flow to fetchRegions; any
                            // non-null list, even empty, goes to setRegionPicker, which shows the
                            // no-city text when empty.
                            ArrayList<Region> regions = task.getResult();
                            if(regions == null) {
                                fetchRegions();
                            } else {
                                setRegionPicker(regions);
                                if(mCurrentRegionCode == null){
                                    // The code is taken from the cache's list rather than from the
                                    // task result, so this relies on the cache holding at least
                                    // one region here.
                                    mCurrentRegionCode = CacheHelper.getInstance(getActivity().getApplicationContext()).getRegions().regions.get(0).getCode();
                                }
                                _regionPicker.setCurrentRegionIndex(CacheHelper.getInstance(getActivity().getApplicationContext()).getRegionIndex(mCurrentRegionCode));
                            }
                        }

                        return null;
                    }
                });

    }

    /**
     * Downloads the region list when checkRegions had none. On success the list replaces the
     * cache's region list and is saved, which is what the faulted branches of checkRegions and
     * fetchRegions fall back to.
     */
    private void fetchRegions() {
        _commonService.getRegions(_cancelToken, App.getAppContext())
                .continueWith(new Continuation<ArrayList<Region>, Void>() {
                    @Override
                    public Void then(Task<ArrayList<Region>> regionTask) throws Exception {
                        if (regionTask.isCancelled()) {
                            mLoadingIndicator.setVisibility(View.GONE);
                        }
                        else if (regionTask.isFaulted()) {
                            mLoadingIndicator.setVisibility(View.GONE);
                            Exception error = regionTask.getError();
                            if (error instanceof NoConnectionException) {
                                Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                            }
                            else {
                                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                            Regions regions = CacheHelper.getInstance(getActivity().getApplicationContext()).getRegions();
                            if(regions.regions != null) {
                                setRegionPicker(regions.regions);
                                // The index is looked up by mCurrentRegionCode, which may still be
                                // the code remembered from the previous session.
                                _regionPicker.setCurrentRegionIndex(CacheHelper.getInstance(getActivity().getApplicationContext()).getRegionIndex(mCurrentRegionCode));
                            }

                        }
                        else {
                            ArrayList<Region> regions = regionTask.getResult();
                            // The cache's list is replaced in place and then saved, so the next
                            // checkRegions finds it.
                            CacheHelper.getInstance(getActivity().getApplicationContext()).getRegions().regions = regions;
                            CacheHelper.getInstance(getActivity().getApplicationContext()).saveRegions();

                            setRegionPicker(regions);
                            _regionPicker.setCurrentRegionIndex(CacheHelper.getInstance(getActivity().getApplicationContext()).getRegionIndex(mCurrentRegionCode));
                        }

                        return null;
                    }
                });
    }

    /**
     * Loads the datasets of one region. A non-null result fills the spinner and selects its first
     * item, which through the spinner listener leads on to checkGeosites; a null result calls
     * fetchDatasets; a fault falls back to the datasets cached on the region.
     */
    private void checkDataSets(final String regionCode) {

        mLoadingIndicator.setVisibility(View.VISIBLE);

        CacheHelper.getInstance(getActivity().getApplicationContext()).getRegionByCode(mCurrentRegionCode);
        _commonService.checkDatasets(_cancelToken, App.getAppContext(), regionCode)
                .continueWith(new Continuation<ArrayList<Dataset>, Object>() {
                    @Override
                    public Object then(Task<ArrayList<Dataset>> task) throws Exception {
                        // The indicator is hidden before branching, so it is hidden for success,
                        // fault and cancel alike; a null result shows it again in fetchDatasets.
                        mLoadingIndicator.setVisibility(View.GONE);
                        if (task.isCancelled()) {
                        }
                        else if (task.isFaulted()) {
                            Exception error = task.getError();
                            if (error instanceof NoConnectionException) {
                                Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                            }
                            else {
                                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                            Region region = CacheHelper.getInstance(getActivity().getApplicationContext()).getRegionByCode(regionCode);

                            // If the cached region has no datasets either, the spinner keeps
                            // whatever it showed before.
                            if(region.mDatasets != null) {
                                _currentDataSets = region.mDatasets;
                                hydrateDataSetPicker();
                                _dataSetPicker.setSelection(0);
                            }

                        }
                        else {
                            ArrayList<Dataset> datasets = task.getResult();
                            if(datasets == null){
                                // fetchDatasets takes no argument and uses mCurrentRegionCode,
                                // which regionWasSelected set to the same code passed here.
                                fetchDatasets();
                            }else {
                                _currentDataSets = datasets;
                                hydrateDataSetPicker();
                                _dataSetPicker.setSelection(0);
                            }

                        }

                        return null;
                    }
                });

    }

    /**
     * Downloads the datasets of mCurrentRegionCode. On success they are attached to that region in
     * the cache and saved, so a later faulted checkDataSets or fetchDatasets can fall back to
     * region.mDatasets.
     */
    private void fetchDatasets() {
        mLoadingIndicator.setVisibility(View.VISIBLE);
        _commonService.getDatasets(_cancelToken, App.getAppContext(), mCurrentRegionCode)
                .continueWith(new Continuation<ArrayList<Dataset>, Void>() {
                    @Override
                    public Void then(Task<ArrayList<Dataset>> datasetsTask) throws Exception {
                        mLoadingIndicator.setVisibility(View.GONE);
                        if (datasetsTask.isCancelled()) {
                        }
                        else if (datasetsTask.isFaulted()) {
                            Exception error = datasetsTask.getError();
                            if (error instanceof NoConnectionException) {
                                Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                            }
                            else {
                                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                            Region region = CacheHelper.getInstance(getActivity().getApplicationContext()).getRegionByCode(mCurrentRegionCode);

                            if(region.mDatasets != null) {
                                _currentDataSets = region.mDatasets;
                                hydrateDataSetPicker();
                                _dataSetPicker.setSelection(0);
                            }

                        }
                        else {
                            ArrayList<Dataset> datasets = datasetsTask.getResult();
                            CacheHelper.getInstance(getActivity().getApplicationContext()).setRegionWithDatasets(datasets, mCurrentRegionCode);
                            CacheHelper.getInstance(getActivity().getApplicationContext()).saveRegions();
                            _currentDataSets = datasets;
                            hydrateDataSetPicker();
                            _dataSetPicker.setSelection(0);
                        }

                        return null;
                    }
                });
    }

    /**
     * Loads the places of one dataset in one region and draws them. A null result calls
     * fetchGeosites; a fault draws the geosites cached on that dataset instead.
     */
    private void checkGeosites(final String regionCode, final String datasetCode) {
        mLoadingIndicator.setVisibility(View.VISIBLE);
        _commonService.checkGeosites(_cancelToken, App.getAppContext(), regionCode, datasetCode)
                .continueWith(new Continuation<ArrayList<GeoEntity>, Object>() {
                    @Override
                    public Object then(Task<ArrayList<GeoEntity>> task) throws Exception {
                        mLoadingIndicator.setVisibility(View.GONE);
                        if (task.isCancelled()) {
                        }
                        else if (task.isFaulted()) {
                            Exception error = task.getError();
                            if (error instanceof NoConnectionException) {
                                Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                            }
                            else {
                                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                            Dataset dataset = CacheHelper.getInstance(getActivity().getApplicationContext()).getDatasetByCode(datasetCode, regionCode);
                            // hydrateMap returns early for a null or empty list, so a dataset with
                            // no cached geosites leaves the current markers on screen.
                            hydrateMap(dataset.mGeosites);

                        }
                        else {
                            ArrayList<GeoEntity> geosites = task.getResult();
                            if(geosites == null){
                                fetchGeosites();
                            } else {
                                hydrateMap(geosites);
                            }
                        }

                        return null;
                    }
                });
    }



    /**
     * Downloads the places for the current region and dataset codes, stores them on the cached
     * dataset, saves, and draws them; on failure the cached geosites are drawn.
     */
    private void fetchGeosites() {
        mLoadingIndicator.setVisibility(View.VISIBLE);
        _commonService.getGeosites(_cancelToken, App.getAppContext(), mCurrentRegionCode, mCurrentDatasetCode)
                .continueWith(new Continuation<ArrayList<GeoEntity>, Void>() {
                    @Override
                    public Void then(Task<ArrayList<GeoEntity>> geositesTask) throws Exception {
                        mLoadingIndicator.setVisibility(View.GONE);
                        if (geositesTask.isCancelled()) {
                        }
                        else if (geositesTask.isFaulted()) {
                            Exception error = geositesTask.getError();
                            if (error instanceof NoConnectionException) {
                                Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                            }
                            else {
                                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                            Dataset dataset = CacheHelper.getInstance(getActivity().getApplicationContext()).getDatasetByCode(mCurrentDatasetCode, mCurrentRegionCode);
                            hydrateMap(dataset.mGeosites);

                        }
                        else {
                            ArrayList<GeoEntity> geosites = geositesTask.getResult();
                            // Stored before drawing so a later faulted checkGeosites for the same
                            // codes can use this list.
                            CacheHelper.getInstance(getActivity().getApplicationContext()).setDatasetWithGeosites(geosites, mCurrentRegionCode, mCurrentDatasetCode);
                            CacheHelper.getInstance(getActivity().getApplicationContext()).saveRegions();
                            hydrateMap(geosites);
                        }

                        return null;
                    }
                });
    }

    /**
     * Sets mCurrentRegion from the cache and, when the location task succeeds, animates the map to
     * the user's latest location; a cancelled or faulted lookup leaves the map where it is.
     */
    private void showMap() {
        mCurrentRegion = CacheHelper.getInstance(getActivity().getApplicationContext()).getPreviousRegion();

        _locationService.getLatestUserLocation()
                .continueWith(new Continuation<Location, Void>() {
                    @Override
                    public Void then(Task<Location> userLocationTask) throws Exception {
                        if (!userLocationTask.isCancelled() && !userLocationTask.isFaulted()) {

                            WLog.i(Constants.LogTag, "Map centered on user (MapFragment::then)");
                            _userLocation = userLocationTask.getResult();
                            _mapView.getController().animateTo(new GeoPoint(_userLocation.getLatitude(), _userLocation.getLongitude()));
                        }

                        return null;
                    }
                });

    }

    /**
     * Rebuilds the spinner from _currentDataSets. An empty or null list shows the no-place text
     * and hides the spinner and indicator; otherwise one name per dataset is listed in list order.
     */
    private void hydrateDataSetPicker() {
        if (_currentDataSets == null || _currentDataSets.size() == 0) {
            mNoPlaceText.setVisibility(View.VISIBLE);
            _dataSetPicker.setVisibility(View.INVISIBLE);
            mLoadingIndicator.setVisibility(View.INVISIBLE);
            return;
        };
        mNoPlaceText.setVisibility(View.INVISIBLE);
        _dataSetPicker.setVisibility(View.VISIBLE);
        List<String> dataSetNames = new ArrayList<String>(_currentDataSets.size());
        for (Dataset dataset : _currentDataSets) {
            dataSetNames.add(dataset.datasetName);
        }

        ArrayAdapter<String> dataSetPickerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, dataSetNames);
        dataSetPickerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        _dataSetPicker.setAdapter(dataSetPickerAdapter);
    }

    /**
     * Shows the region names in the picker and keeps the list in _regionList for index lookups. An
     * empty or null list shows the no-city text instead and leaves _regionList unchanged.
     */
    private void setRegionPicker(ArrayList<Region> regions) {
        if (regions == null || regions.size() == 0) {
            mNoCityText.setVisibility(View.VISIBLE);
            _regionPicker.setVisibility(View.INVISIBLE);
            mLoadingIndicator.setVisibility(View.GONE);
            return;
        };
        mNoCityText.setVisibility(View.INVISIBLE);
        _regionPicker.setVisibility(View.VISIBLE);
        _regionList = regions;
        List<String> regionNames = new ArrayList<String>(_regionList.size());
        for (Region region : _regionList) {
            regionNames.add(region.getName());
        }

        _regionPicker.setAvailableRegions(regionNames);
    }

    /**
     * Loads a dataset through the geo service, keeps the list in _currentGeoDataSet and draws it;
     * a cancelled or faulted task changes nothing.
     */
    private void fetchGeoDataSet(Region region, String dataSetName) {
        _geoService.getGeoDataSet(region, dataSetName, _cancelToken, App.getAppContext())
                .continueWith(new Continuation<List<GeoEntity>, Object>() {
                    @Override
                    public Object then(Task<List<GeoEntity>> geoDataSetTask) throws Exception {

                        if (!geoDataSetTask.isCancelled() && !geoDataSetTask.isFaulted()) {

                            _currentGeoDataSet = geoDataSetTask.getResult();
                            hydrateMap(_currentGeoDataSet);
                        }

                        return null;
                    }
                });
    }

    /**
     * Replaces all overlays with one marker per place, then frames them. For places at (45.0,
     * -73.0) and (46.0, -72.0) the box is north 46, south 45, east -72, west -73 and the centre is
     * (45.5, -72.5).
     */
    private void hydrateMap(List<GeoEntity> geoDataSet ) {
        if (geoDataSet == null || geoDataSet.size() == 0) {
            return;
        };
        // This removes every overlay, including any my-location overlays added by showAnimateTo,
        // before new markers are added. The latest of those stops its location updates first.
        if (myLocationoverlay != null) {
            myLocationoverlay.disableMyLocation();
        }
        _mapView.getOverlays().clear();
        // The bounds start at the first place and widen as the loop meets higher or lower values;
        // the first place is seen again by the loop but changes nothing.
        double maxLat = geoDataSet.get(0)._latitude;
        double minLat = geoDataSet.get(0)._latitude;
        double maxLon = geoDataSet.get(0)._longitude;
        double minLon = geoDataSet.get(0)._longitude;
        for(GeoEntity geoEntity: geoDataSet) {
            Marker marker = new Marker(_mapView);
            marker.setTitle(geoEntity._name);
            String desc = geoEntity._description;
            // Newlines become <br> so the info window shows line breaks; this requires each place
            // to have a non-null description.
            desc = desc.replaceAll("\n", "<br>");
            marker.setSnippet(desc);

            marker.setPosition(new GeoPoint(geoEntity._latitude, geoEntity._longitude));
            // The marker's bottom centre sits on the point, and the info window opens above the
            // marker's top.
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            marker.setInfoWindowAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_TOP);
            _mapView.getOverlays().add(marker);
            if(maxLat < geoEntity._latitude) {
                maxLat = geoEntity._latitude;
            }
            if(minLat >= geoEntity._latitude) {
                minLat = geoEntity._latitude;
            }
            if(maxLon < geoEntity._longitude) {
                maxLon = geoEntity._longitude;
            }
            if(minLon >= geoEntity._longitude) {
                minLon = geoEntity._longitude;
            }
        }


        // BoundingBoxE6 takes north, east, south, west in that order, hence max and min alternate.
        final BoundingBoxE6 boundingBox = new BoundingBoxE6(maxLat, maxLon, minLat, minLon);

        final GeoPoint centerPoint = new GeoPoint((maxLat+minLat)/2,(maxLon+minLon)/2);

        // The centring is posted, so it runs after this method has also called zoomToSpan below.
        _mapView.post(new Runnable() {
            @Override
            public void run() {
                _mapView.getController().animateTo(centerPoint);
            }
        });
        ((MapController) _mapView.getController()).zoomToSpan(boundingBox);
        // Only the first drawn set, and only when Commons.isBlackberry returns true, gets two
        // extra zoom levels; for example a span zoom of 10 becomes 12.
        if(mFirstTime) {
            mFirstTime = false;
            if(Commons.isBlackberry(getActivity())){
                _mapView.getController().setZoom(_mapView.getZoomLevel()+2);
            }
        }
    }

    /**
     * Each call adds a new location overlay. Earlier ones stop their location updates but stay
     * until hydrateMap clears the overlays. The loading indicator stays visible until the first
     * fix arrives.
     */
    private void showAnimateTo(MapView targetMapView) {
        mLoadingIndicator.setVisibility(View.VISIBLE);
        if (myLocationoverlay != null) {
            myLocationoverlay.disableMyLocation();
        }
        // The new overlay is tied to _mapView even though the caller passes a map view; here both
        // are the same view.
        myLocationoverlay = new MyLocationNewOverlay(getActivity(), _mapView);
        myLocationoverlay.enableMyLocation();
        // Follow mode is off, so after the first fix the map does not keep moving with the user.
        myLocationoverlay.disableFollowLocation();
        targetMapView.getOverlays().add(myLocationoverlay);

        // Final copies let the nested runnables use the view and this call's overlay after the
        // fields change.
        final MapView mapView = targetMapView;
        final MyLocationNewOverlay overlay = myLocationoverlay;
        myLocationoverlay.runOnFirstFix(new Runnable() {
            @Override
            public void run() {
                // The first-fix callback is not tied to the UI thread, so the zoom, animation and
                // indicator change are posted to the map view.
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Zoom level 15 is set before animating, so the view ends centered on the
                        // user at that zoom. The fix is read from this call's overlay, which a later
                        // tap does not replace.
                        mapView.getController().setZoom(15);
                        mapView.getController().animateTo(overlay.getMyLocation());
                        mLoadingIndicator.setVisibility(View.GONE);
                    }
                });
            }
        });
    }
}
