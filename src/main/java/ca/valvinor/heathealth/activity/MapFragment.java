/*
 * Shows a map screen where the user picks a region and then a dataset, and draws that dataset's
 * places as markers. Loading runs as a chain of Bolts tasks: checkRegions fills the region picker,
 * a region selection calls checkDataSets, which fills the spinner and selects its first entry, and
 * a spinner selection calls checkGeosites, which ends in hydrateMap. In the region, dataset and
 * geosite steps, a check call with a null result moves on to the matching fetch call, whose result
 * is written into CacheHelper and saved, while a fault shows a toast and falls back to what
 * CacheHelper already holds. The current region and dataset codes live in fields that the fetch
 * calls read, and one CancellationToken passed to those service requests is cancelled in
 * onDestroy.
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

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapFragment extends AppFragment {

    private static final float DEFAULT_ZOOM_AMOUNT = 11.0f;

    /**
     * The services are resolved in onCreateView, so none of the request methods below may run
     * before the view has been created.
     */
    private LocationService _locationService;
    private CommonService _commonService;
    private GeoService _geoService;
    private MapView _mapView;
    /**
     * Set only by showMap; when present, hydrateMap adds it to the camera bounds so the user's
     * position and the markers are framed together.
     */
    private Location _userLocation;
    private RegionPicker _regionPicker;
    private Spinner _dataSetPicker;
    /**
     * Kept in the same order as the names handed to the region picker, so a picker index is also a
     * position in this list.
     */
    private ArrayList<Region> _regionList;
    private Region mCurrentRegion;
    /**
     * Region code read by the dataset and geosite requests; checkRegions seeds it from the cached
     * previous region, or else from the first cached region, and each picker selection replaces
     * it.
     */
    private String mCurrentRegionCode;
    /**
     * Set by the spinner listener and read by fetchGeosites.
     */
    private String mCurrentDatasetCode;
    /**
     * Datasets behind the spinner, indexed by spinner position; locateUser sets it to null, after
     * which spinner selections are ignored until a new list is loaded.
     */
    private ArrayList<Dataset> _currentDataSets;
    private Dataset _currentDataSet;
    private boolean _isLoaded;
    /**
     * A single token is passed to every CommonService and GeoService request made here, and it is
     * cancelled in onDestroy.
     */
    private CancellationToken _cancelToken;
    /**
     * Maps a marker id to the entity it was drawn from; a new map is built by each hydrateMap call
     * that has entities to draw.
     */
    private HashMap<String, GeoEntity> _markerMappings;
    /**
     * Assigned only by fetchGeoDataSet.
     */
    private List<GeoEntity> _currentGeoDataSet;

    private TextView mNoPlaceText;
    private TextView mNoCityText;
    private ProgressBar mLoadingIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _locationService = ServiceLocator.resolveLocationService();
        _commonService = ServiceLocator.resolveCommonService();
        _geoService = ServiceLocator.resolveGeoService();

        ((MainActivity) getActivity()).displayBottomBar(false);
        ((MainActivity) getActivity()).hideActionBar();
        ((MainActivity) getActivity()).showBackBar();
        ((MainActivity) getActivity()).showRightIcon();
        ((MainActivity) getActivity()).setActionBarTitle( getResources().getString(R.string.usefulLocation));

        View view = inflater.inflate(R.layout.map_screen, container, false);
        mLoadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);
        _dataSetPicker = (Spinner)view.findViewById(R.id.dataSetPicker);
        mNoPlaceText = (TextView) view.findViewById(R.id.no_place_text);
        mNoCityText = (TextView) view.findViewById(R.id.no_city_text);

        ImageView dataSetPickerIcon = (ImageView) view.findViewById(R.id.dataSetPickerIcon);
        // The icon beside the spinner opens the spinner's dropdown by forwarding the click to it.
        dataSetPickerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _dataSetPicker.performClick();
            }
        });

        _regionPicker = (RegionPicker) view.findViewById(R.id.regionPicker);

        _mapView = (MapView) view.findViewById(R.id.mapView);
        // MapView needs the fragment's lifecycle calls forwarded; this onCreate is paired with the
        // calls in onResume, onPause and onDestroy.
        _mapView.onCreate(savedInstanceState);

        //initialize Google Maps
        MapsInitializer.initialize(getActivity());


        // The selected position indexes _currentDataSets directly, which works because
        // hydrateDataSetPicker builds the names in list order.
        _dataSetPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // With no datasets loaded, such as after locateUser, the selection is ignored and
                // no geosite request is sent.
                if(_currentDataSets != null && !_currentDataSets.isEmpty())
                {
                    _currentDataSet = _currentDataSets.get(position);
                    mCurrentDatasetCode = _currentDataSet.datasetCode;
                    checkGeosites(mCurrentRegionCode, mCurrentDatasetCode);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The region picker drives the chain: a selection updates the current region and its code,
        // then loads that region's datasets.
        _regionPicker.setDelegate(new RegionPicker.RegionPickerDelegate() {
            @Override
            public void regionWasSelected(int index) {

                // The index is used as a position in _regionList, which setRegionPicker filled in
                // the same order as the picker's names.
                mCurrentRegion = _regionList.get(index);
                mCurrentRegionCode = mCurrentRegion.getCode();

                checkDataSets(mCurrentRegionCode);
            }

            @Override
            public void locateUser() {
                // Dropping the dataset list makes the spinner listener ignore selections until
                // checkDataSets or fetchDatasets assigns a new list.
                _currentDataSets = null;
            }

            @Override
            public void requestAvailableRegions() {

            }
        });


        // Turns on the map's own location layer; the location used for framing markers is
        // requested separately in showMap.
        _mapView.getMap().setMyLocationEnabled(true);

        // Reads back the camera that onSaveInstanceState stored under the same key, so a recreated
        // fragment keeps the user's view.
        if (savedInstanceState != null) {
            CameraPosition cameraPosition = savedInstanceState.getParcelable("cameraPosition");
            _mapView.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        // Map padding is in pixels, so 120 pixels at the bottom are kept clear by the map's
        // controls and by camera centering.
        _mapView.getMap().setPadding(0, 0, 0, 120);

        _cancelToken = new CancellationToken();

        // First step of the chain: regions, then on a selection datasets, then on a spinner
        // selection geosites.
        checkRegions();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).displayBottomBar(false);

        // Forwarded so the map resumes; paired with the onPause call below.
        _mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        _mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pending requests end cancelled, so no late callback reaches the map or the activity.
        _cancelToken.cancel();
        _mapView.getMap().clear();
        _mapView.onDestroy();
        _mapView = null;
        System.gc();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //save state
        CameraPosition cameraPosition = _mapView.getMap().getCameraPosition();
        // Stored under the key that onCreateView reads to move the camera back.
        outState.putParcelable("cameraPosition", cameraPosition);
    }

    /**
     * Loads the region list into the picker. A previous region kept in the cache becomes the
     * current code, a null result hands over to fetchRegions, and a fault falls back to the
     * regions cached earlier.
     */
    private void checkRegions()
    {
        // The spinner stays hidden until hydrateDataSetPicker has datasets to show.
        _regionPicker.markAsLoading();
        _dataSetPicker.setVisibility(View.INVISIBLE);

        if(CacheHelper.getInstance(getActivity().getApplicationContext()).getPreviousRegion() != null) {
            mCurrentRegionCode = CacheHelper.getInstance(getActivity().getApplicationContext()).getPreviousRegion().getCode();
        }

        _commonService.checkRegions(_cancelToken, App.getAppContext())
                .continueWith(new Continuation<ArrayList<Region>, Object>() {
                    @Override
                    public Object then(Task<ArrayList<Region>> task) throws Exception {
                        if (task.isCancelled()) {

                            mLoadingIndicator.setVisibility(View.GONE);

                            // the operation was cancelled
                        } else if (task.isFaulted()) {

                            mLoadingIndicator.setVisibility(View.GONE);

                            final Exception error = task.getError();
                            // A NoConnectionException gets a fixed message; any other error shows
                            // its own message.
                            if(error instanceof NoConnectionException)
                            {
                                Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                            }


                            // Fallback after a fault: cached regions, if any, still fill the
                            // picker so the screen stays usable offline.
                            Regions regions = CacheHelper.getInstance(getActivity().getApplicationContext()).getRegions();

                            if (regions.regions != null)
                            {
                                setRegionPicker(regions.regions);

                                // When no previous region was cached, the first cached region
                                // becomes current.
                                if (mCurrentRegionCode == null) {
                                    mCurrentRegionCode = CacheHelper.getInstance(getActivity().getApplicationContext()).getRegions().regions.get(0).getCode();
                                }

                                // The picker position is looked up from the code, so a region
                                // restored from the cache is selected by code rather than by a
                                // saved position.
                                _regionPicker.setCurrentRegionIndex(CacheHelper.getInstance(getActivity().getApplicationContext()).getRegionIndex(mCurrentRegionCode));
                            }
                        }
                        else {
                            ArrayList<Region> regions = task.getResult();

                            // A null result passes the work to fetchRegions, which requests the
                            // list and stores it.
                            if(regions == null)
                            {
                                fetchRegions();
                            }
                            else
                            {
                                setRegionPicker(regions);

                                if (mCurrentRegionCode == null) {
                                    // The default comes from the cached regions, not from the list
                                    // just returned.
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
     * Requests the region list; on success it replaces the cached list and saves it before filling
     * the picker, so a later fault in checkRegions finds these regions in the cache.
     */
    private void fetchRegions()
    {
        _commonService.getRegions(_cancelToken, App.getAppContext())
                .continueWith(new Continuation<ArrayList<Region>, Void>() {
                    @Override
                    public Void then(Task<ArrayList<Region>> regionTask) throws Exception {
                        if (regionTask.isCancelled()) {

                            mLoadingIndicator.setVisibility(View.GONE);

                            // the operation was cancelled
                        } else if (regionTask.isFaulted()) {

                            mLoadingIndicator.setVisibility(View.GONE);

                            // Same fault handling as checkRegions: a toast, then the cached
                            // regions if there are any.
                            final Exception error = regionTask.getError();
                            if(error instanceof NoConnectionException)
                            {
                                Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                            }
                            //get data from cache
                            Regions regions = CacheHelper.getInstance(getActivity().getApplicationContext()).getRegions();

                            if (regions.regions != null){

                                setRegionPicker(regions.regions);

                                _regionPicker.setCurrentRegionIndex(CacheHelper.getInstance(getActivity().getApplicationContext()).getRegionIndex(mCurrentRegionCode));

                            }
                        }
                        else {

                            ArrayList<Region> regions = regionTask.getResult();

                            // The cached Regions object is updated in place before saveRegions
                            // writes it.
                            CacheHelper.getInstance(getActivity().getApplicationContext()).getRegions().regions = regions;
                            CacheHelper.getInstance(getActivity().getApplicationContext()).saveRegions();

                            setRegionPicker(regions);

                            // Selects the current code's position in the freshly loaded list.
                            _regionPicker.setCurrentRegionIndex(CacheHelper.getInstance(getActivity().getApplicationContext()).getRegionIndex(mCurrentRegionCode));

                        }
                        return null;
                    }
                });
    }

    /**
     * Loads the datasets for a region into the spinner. A null result goes on to fetchDatasets, a
     * fault uses the datasets cached on the region, and each path that gets a list selects
     * position 0 so the first dataset is the one the spinner listener loads.
     */
    private void checkDataSets(String regionCode) {

        mLoadingIndicator.setVisibility(View.VISIBLE);

        CacheHelper.getInstance(getActivity().getApplicationContext()).getRegionByCode(mCurrentRegionCode);

            _commonService.checkDatasets(_cancelToken, App.getAppContext(), regionCode)
                    .continueWith(new Continuation<ArrayList<Dataset>, Object>() {
                        @Override
                        public Object then(Task<ArrayList<Dataset>> task) throws Exception {

                            // Hidden first in every outcome; when fetchDatasets follows, it shows
                            // the indicator again for its own request.
                            mLoadingIndicator.setVisibility(View.GONE);

                            if (task.isCancelled()) {
                                // the operation was cancelled
                            } else if (task.isFaulted()) {
                                final Exception error = task.getError();
                                if(error instanceof NoConnectionException)
                                {
                                    Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                                }

                                // Looks up the region by the requested code and reuses its cached
                                // datasets; when it has none, the spinner keeps what it showed
                                // before.
                                Region region = CacheHelper.getInstance(getActivity().getApplicationContext()).getRegionByCode(regionCode);

                                if (region.mDatasets != null){
                                    _currentDataSets = region.mDatasets;
                                    hydrateDataSetPicker();
                                    _dataSetPicker.setSelection(0);
                                }

                            } else {
                                ArrayList<Dataset> datasets = task.getResult();

                                // A null result hands over to fetchDatasets, which asks for the
                                // list and caches it.
                                if(datasets == null)
                                {
                                    fetchDatasets();
                                }
                                else
                                {
                                    _currentDataSets = datasets;
                                    hydrateDataSetPicker();
                                    //Select the first dataset in the list
                                    _dataSetPicker.setSelection(0);
                                }




                            }
                            return null;
                        }
                    });


    }

    /**
     * Requests the datasets for the current region code; on success they are stored on the cached
     * region with setRegionWithDatasets and saved before the spinner is filled.
     */
    private void fetchDatasets()
    {
        mLoadingIndicator.setVisibility(View.VISIBLE);

        _commonService.getDatasets(_cancelToken, App.getAppContext(), mCurrentRegionCode)
                .continueWith(new Continuation<ArrayList<Dataset>, Void>() {
                    @Override
                    public Void then(Task<ArrayList<Dataset>> datasetTask) throws Exception {
                        // The indicator, shown at the start of this method, is hidden whatever the
                        // outcome.
                        mLoadingIndicator.setVisibility(View.GONE);
                        if (datasetTask.isCancelled()) {
                            // the operation was cancelled
                        } else if (datasetTask.isFaulted()) {
                            final Exception error = datasetTask.getError();
                            if(error instanceof NoConnectionException)
                            {
                                Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                            }

                            // Uses the field code, which equals the regionCode checkDataSets
                            // received, since checkDataSets is only called with
                            // mCurrentRegionCode.
                            Region region = CacheHelper.getInstance(getActivity().getApplicationContext()).getRegionByCode(mCurrentRegionCode);

                            if (region.mDatasets != null){
                                _currentDataSets = region.mDatasets;
                                hydrateDataSetPicker();

                                _dataSetPicker.setSelection(0);

                            }
                        } else {
                            ArrayList<Dataset> datasets = datasetTask.getResult();

                            // The datasets are attached to the region in the cache and then the
                            // cache is saved, so a later fault in checkDataSets can reuse them.
                            CacheHelper.getInstance(getActivity().getApplicationContext()).setRegionWithDatasets(datasets,mCurrentRegionCode);
                            CacheHelper.getInstance(getActivity().getApplicationContext()).saveRegions();

                            _currentDataSets = datasets;
                            hydrateDataSetPicker();

                            // Selecting position 0 makes the first dataset the one whose geosites
                            // are loaded next.
                            _dataSetPicker.setSelection(0);

                        }
                        return null;
                    }
                });
    }

    /**
     * Loads the places for a region and dataset and draws them. A null result goes on to
     * fetchGeosites, and a fault redraws the geosites cached on the dataset.
     */
    private void checkGeosites(String regionCode, String datasetCode)
    {
        mLoadingIndicator.setVisibility(View.VISIBLE);

            _commonService.checkGeosites(_cancelToken, App.getAppContext(), regionCode, datasetCode)
                    .continueWith(new Continuation<ArrayList<GeoEntity>, Object>() {
                        @Override
                        public Object then(Task<ArrayList<GeoEntity>> task) throws Exception {

                            mLoadingIndicator.setVisibility(View.GONE);

                            if (task.isCancelled()) {
                                // the operation was cancelled
                            } else if (task.isFaulted()) {
                                final Exception error = task.getError();
                                if(error instanceof NoConnectionException)
                                {
                                    Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                                }
                                // Cached geosites for this region and dataset; hydrateMap clears
                                // the map and stops when that list is null or empty.
                                Dataset dataset = CacheHelper.getInstance(getActivity().getApplicationContext()).getDatasetByCode(datasetCode, regionCode);

                                hydrateMap(dataset.mGeosites);
                            } else {
                                ArrayList<GeoEntity> geosites = task.getResult();

                                if(geosites == null)
                                {
                                    // A null result hands over to fetchGeosites, which reads the
                                    // codes from the fields rather than from these parameters.
                                    fetchGeosites();
                                }
                                else
                                {
                                    hydrateMap(geosites);
                                }


                            }
                            return null;
                        }
                    });
    }

    /**
     * Requests geosites for the current region and dataset codes; on success they are stored on
     * the cached dataset with setDatasetWithGeosites and saved before drawing.
     */
    private void fetchGeosites()
    {
        mLoadingIndicator.setVisibility(View.VISIBLE);

        _commonService.getGeosites(_cancelToken, App.getAppContext(), mCurrentRegionCode, mCurrentDatasetCode)
                .continueWith(new Continuation<ArrayList<GeoEntity>, Void>() {
                    @Override
                    public Void then(Task<ArrayList<GeoEntity>> geositeTask) throws Exception {
                        mLoadingIndicator.setVisibility(View.GONE);
                        if (geositeTask.isCancelled()) {
                            // the operation was cancelled
                        } else if (geositeTask.isFaulted()) {
                            final Exception error = geositeTask.getError();
                            if(error instanceof NoConnectionException)
                            {
                                Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                            }

                            // Falls back to the geosites already cached for the current codes.
                            Dataset dataset = CacheHelper.getInstance(getActivity().getApplicationContext()).getDatasetByCode(mCurrentDatasetCode, mCurrentRegionCode);

                            hydrateMap(dataset.mGeosites);

                        } else {
                            ArrayList<GeoEntity> geosites = geositeTask.getResult();

                            // Stored before drawing, so a later fault in checkGeosites for the
                            // same pair can redraw from the cache.
                            CacheHelper.getInstance(getActivity().getApplicationContext()).setDatasetWithGeosites(geosites, mCurrentRegionCode, mCurrentDatasetCode);
                            CacheHelper.getInstance(getActivity().getApplicationContext()).saveRegions();

                            hydrateMap(geosites);

                        }
                        return null;
                    }
                });
    }



    /**
     * Restores the current region from the cache and asks for the latest user location. Only a
     * successful result is kept, in _userLocation, for hydrateMap's bounds; a failed or cancelled
     * request leaves the earlier value in place.
     */
    private void showMap() {

        mCurrentRegion = CacheHelper.getInstance(getActivity().getApplicationContext()).getPreviousRegion();

        _locationService.getLatestUserLocation()
                .continueWith(new Continuation<Location, Void>() {
                    @Override
                    public Void then(Task<Location> userLocationTask) throws Exception {
                        if (userLocationTask.isCancelled() || userLocationTask.isFaulted()) {
                            // the operation was cancelled or failed
                        } else {
                            WLog.i(Constants.LogTag, "Map centered on user (MapFragment::then)");

                            _userLocation = userLocationTask.getResult();
                        }

                        return null;
                    }
                });
    }

    /**
     * Names are added in list order so that the spinner position lines up with _currentDataSets.
     * An empty or null list shows the no-place text, hides both the spinner and the indicator and
     * clears the map.
     */
    private void hydrateDataSetPicker()
    {
        if(_currentDataSets != null && _currentDataSets.size() != 0) {

            mNoPlaceText.setVisibility(View.INVISIBLE);
            _dataSetPicker.setVisibility(View.VISIBLE);

            List<String> dataSetNames = new ArrayList<>(_currentDataSets.size());

            for(Dataset aDataSet : _currentDataSets)
            {
               dataSetNames.add(aDataSet.datasetName);
            }

            ArrayAdapter<String> dataSetPickerAdapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, dataSetNames);

            dataSetPickerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // A new adapter replaces the old names, so the spinner shows only the list just
            // loaded.
            _dataSetPicker.setAdapter(dataSetPickerAdapter);
        }
        else {

            mNoPlaceText.setVisibility(View.VISIBLE);
            _dataSetPicker.setVisibility(View.INVISIBLE);

            mLoadingIndicator.setVisibility(View.INVISIBLE);
            // No dataset will be drawn for this region, so the previous region's markers go.
            _mapView.getMap().clear();
        }
    }

    /**
     * Fills the region picker and keeps the list for index lookups. An empty or null list shows
     * the no-city text, hides the picker and the indicator, and leaves _regionList as it was.
     */
    private void setRegionPicker(ArrayList<Region> regionList) {
        if(regionList != null && regionList.size() != 0) {

            mNoCityText.setVisibility(View.INVISIBLE);
            _regionPicker.setVisibility(View.VISIBLE);

            _regionList = regionList;

            List<String> regionNames = new ArrayList<>(_regionList.size());

            for (Region aRegion : _regionList) {
                regionNames.add(aRegion.getName());
            }

            _regionPicker.setAvailableRegions(regionNames);
        }
        else {
            mNoCityText.setVisibility(View.VISIBLE);
            _regionPicker.setVisibility(View.INVISIBLE);

            mLoadingIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Loads places through GeoService for a region and dataset name, keeps them in
     * _currentGeoDataSet and draws them; a fault or cancellation leaves the map untouched.
     */
    private void fetchGeoDataSet(Region region, String dataSetName) {
        _geoService.getGeoDataSet(region, dataSetName, _cancelToken, App.getAppContext())
                .continueWith(new Continuation<List<GeoEntity>, Object>() {
                    @Override
                    public Object then(Task<List<GeoEntity>> geoDataSetTask) throws Exception {
                        if (geoDataSetTask.isCancelled() || geoDataSetTask.isFaulted()) {
                            // the operation was cancelled or failed
                        } else {
                            List<GeoEntity> geoDataSet = geoDataSetTask.getResult();
                            _currentGeoDataSet = geoDataSet;
                            hydrateMap(geoDataSet);
                        }
                        return null;
                    }
                });
    }

    /**
     * Draws one marker per entity and frames the camera on them. The map is cleared on every call,
     * so an empty or null list leaves a blank map; otherwise the bounds cover every marker plus
     * the user location when known, and the camera then recenters on the midpoint of the markers
     * alone.
     */
    private void hydrateMap(final List<GeoEntity> geoDataSet) {

        _mapView.getMap().clear();

        if(geoDataSet == null || geoDataSet.size() == 0)
        {

            return;
        }

        // Built anew on each draw, so ids of markers removed by the clear above are not carried
        // over.
        _markerMappings = new HashMap<>(geoDataSet.size());

        LatLngBounds.Builder latLongBoundsBuilder = new LatLngBounds.Builder();

        // Info windows use CustomInfoWindowAdapter, which shows the title and snippet set on each
        // marker below.
        _mapView.getMap().setInfoWindowAdapter(new CustomInfoWindowAdapter());

        // Adding the user location widens the bounds so both the user and the markers fit in the
        // first camera move.
        if (_userLocation != null) {
            latLongBoundsBuilder.include(new LatLng(_userLocation.getLatitude(), _userLocation.getLongitude()));
        }

        if(geoDataSet.size() > 0) {
            // The extremes start at the first entity so each comparison is against a real
            // coordinate, not zero.
            double maxLat = geoDataSet.get(0)._latitude;
            double minLat = geoDataSet.get(0)._latitude;

            double maxLon = geoDataSet.get(0)._longitude;
            double minLon = geoDataSet.get(0)._longitude;

            for (GeoEntity geoEntity : geoDataSet) {

                // The minimums use >=, which only differs from > on equal values and gives the
                // same result.
                LatLng latLong = new LatLng(geoEntity._latitude, geoEntity._longitude);

                if(maxLat < geoEntity._latitude)
                {
                    maxLat = geoEntity._latitude;
                }
                if(minLat >= geoEntity._latitude)
                {
                    minLat = geoEntity._latitude;
                }

                if(maxLon < geoEntity._longitude)
                {
                    maxLon = geoEntity._longitude;
                }
                if(minLon >= geoEntity._longitude)
                {
                    minLon = geoEntity._longitude;
                }

                MarkerOptions markerOptions = new MarkerOptions()
                        .position(latLong)
                        .title(geoEntity._name);

                // Entities without a description get no snippet, so their info window shows an
                // empty description line.
                if (geoEntity._description != null) {
                    markerOptions = markerOptions.snippet(geoEntity._description);
                }

                Marker marker = _mapView.getMap().addMarker(markerOptions);

                // Keyed by the marker id so a marker can be traced back to the entity it came
                // from.
                _markerMappings.put(marker.getId(), geoEntity);

                latLongBoundsBuilder.include(latLong);
            }

            // Final copies, because the anonymous callback below can only capture final or
            // effectively final locals.
            final double maxLatitude = maxLat;
            final double minLatitude = minLat;

            final double maxLongitude = maxLon;
            final double minLongitude = minLon;

         // Fits the bounds with 50 pixels of padding over 300 ms. Example: markers at (45.0,
         // -73.6) and (45.2, -73.4) with the user at (45.5, -73.5) give bounds reaching 45.5;
         // onFinish then moves to (45.1, -73.5) at the same zoom, so the markers are centered and
         // the user may end up off screen.
         _mapView.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(latLongBoundsBuilder.build(), 50), 300, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {

                    // recenter on the middle of the markers once the bounds animation is done
                        _mapView.getMap().animateCamera(CameraUpdateFactory.newLatLng(new LatLng((maxLatitude + minLatitude)/2, (maxLongitude + minLongitude)/2)));


                }

                // An interrupted bounds animation gets no recentering.
                @Override
                public void onCancel() {

                }
            });

        }
        else
        {
            _mapView.getMap().animateCamera(CameraUpdateFactory.newLatLng(new LatLng(mCurrentRegion.lat, mCurrentRegion.lon)));
        }


    }

    /**
     * Widens bounds whose latitude span, or else longitude span, is under 0.005 degrees to exactly
     * 0.01 degrees, centered on the old span. Example: latitudes 45.000 and 45.002 give deltaLat
     * 0.002, each side moves by 0.005 - 0.001 = 0.004, giving 44.996 to 45.006. Only one axis
     * changes per call, because longitude is checked only when the latitude span is wide enough.
     */
    private LatLngBounds adjustBoundsForMaxZoomLevel(LatLngBounds bounds) {
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        double deltaLat = Math.abs(sw.latitude - ne.latitude);
        double deltaLon = Math.abs(sw.longitude - ne.longitude);

        final double zoomN = 0.005; // minimum zoom coefficient
        if (deltaLat < zoomN) {
            sw = new LatLng(sw.latitude - (zoomN - deltaLat / 2), sw.longitude);
            ne = new LatLng(ne.latitude + (zoomN - deltaLat / 2), ne.longitude);
            bounds = new LatLngBounds(sw, ne);
        }
        else if (deltaLon < zoomN) {
            sw = new LatLng(sw.latitude, sw.longitude - (zoomN - deltaLon / 2));
            ne = new LatLng(ne.latitude, ne.longitude + (zoomN - deltaLon / 2));
            bounds = new LatLngBounds(sw, ne);
        }


        return bounds;
    }

    /**
     * Returning null from getInfoWindow keeps the map's default window frame, and getInfoContents
     * supplies only what goes inside it: the marker's title and snippet in the map_overlay_window
     * layout.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        public CustomInfoWindowAdapter() {
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }


        @Override
        public View getInfoContents(Marker marker) {

            // Inflated without a parent, because the map, not a view hierarchy, takes the returned
            // view.
            View v = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.map_overlay_window, null);

            String description = marker.getSnippet();


            TextView title = (TextView) v.findViewById(R.id.overlay_title);
            TextView desc = (TextView) v.findViewById(R.id.overlay_desc);


            title.setText(marker.getTitle());
            // The snippet is null for entities without a description, and a TextView shows null
            // text as empty.
            desc.setText(description);

            return v;
        }
    }

}
