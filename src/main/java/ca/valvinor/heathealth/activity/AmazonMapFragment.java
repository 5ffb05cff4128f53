/*
 * Shows a map of geosites for a chosen region and dataset, with a region picker and a dataset
 * spinner driving a chain of asynchronous requests. Startup loads regions (checkRegions, falling
 * back to fetchRegions when the check yields null). A region selection loads its datasets
 * (checkDataSets, then fetchDatasets), and a dataset selection loads its geosites (checkGeosites,
 * then fetchGeosites), which hydrateMap turns into markers and a camera move. Each fetch stores
 * its result in CacheHelper and saves it, and each failure shows a toast and then falls back to
 * what CacheHelper already holds. The fields mCurrentRegionCode and mCurrentDatasetCode carry the
 * current selection between steps, and the fetch methods read them instead of taking parameters,
 * so they must be set before a fetch runs.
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

import com.amazon.geo.mapsv2.AmazonMap;
import com.amazon.geo.mapsv2.CameraUpdateFactory;
import com.amazon.geo.mapsv2.MapView;
import com.amazon.geo.mapsv2.MapsInitializer;
import com.amazon.geo.mapsv2.model.CameraPosition;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.LatLngBounds;
import com.amazon.geo.mapsv2.model.Marker;
import com.amazon.geo.mapsv2.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AmazonMapFragment extends AppFragment
{

	private static final float DEFAULT_ZOOM_AMOUNT = 11f;

	/**
	 * The selected region and the codes that the fetch methods send to the service; the region
	 * code is seeded from the cache in checkRegions and replaced whenever the region picker
	 * reports a selection.
	 */
	private Region mCurrentRegion;
	private String mCurrentRegionCode;
	private String mCurrentDatasetCode;

	private LocationService _locationService;
	private GeoService _geoService;
	private CommonService _commonService;

	/**
	 * The region list last given to setRegionPicker, in the same order as the names shown in the
	 * picker, so a picker index can be used directly as an index into this list.
	 */
	private ArrayList<Region> _regionList;

	/**
	 * Datasets of the current region, in spinner order; set to null by locateUser, which makes the
	 * spinner listener ignore selections until datasets are loaded again.
	 */
	private ArrayList<Dataset> _currentDataSets;
	private Dataset _currentDataSet;

	private ProgressBar mLoadingIndicator;
	private TextView mNoCityText;
	private TextView mNoPlaceText;
	private RegionPicker _regionPicker;
	private Spinner _dataSetPicker;
	private Location _userLocation;
	/**
	 * One token per created view, passed to every service request, so cancelling it in onDestroy
	 * ends all requests still pending for this fragment.
	 */
	private CancellationToken _cancelToken;

	private MapView _mapView;

	/**
	 * Maps each marker id to the geosite it was built from; it is replaced with a new map on every
	 * non-empty hydrateMap call.
	 */
	private HashMap<String, GeoEntity> _markerMappings;

	private List<GeoEntity> _currentGeoDataSet;

	private boolean _isLoaded;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
	                         Bundle savedInstanceState)
	{
		// The services are resolved before anything else because the click listeners, the delegate
		// and the startup calls at the end of this method all use them.
		_locationService = ServiceLocator.resolveLocationService();
		_commonService = ServiceLocator.resolveCommonService();
		_geoService = ServiceLocator.resolveGeoService();

		((MainActivity) getActivity()).displayBottomBar(false);
		((MainActivity) getActivity()).hideActionBar();
		((MainActivity) getActivity()).showBackBar();
		((MainActivity) getActivity()).showRightIcon();
		((MainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.usefulLocation));

		View v = inflater.inflate(R.layout.map_amazon_screen, parent, false);

		mLoadingIndicator = (ProgressBar) v.findViewById(R.id.loading_indicator);
		_dataSetPicker = (Spinner) v.findViewById(R.id.dataSetPicker);
		mNoPlaceText = (TextView) v.findViewById(R.id.no_place_text);
		mNoCityText = (TextView) v.findViewById(R.id.no_city_text);
		ImageView dataSetIcon = (ImageView)v.findViewById(R.id.dataSetPickerIcon);
		
		dataSetIcon.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				_dataSetPicker.performClick();
			}
		});

		_regionPicker = (RegionPicker) v.findViewById(R.id.regionPicker);

		// Gets the MapView from the XML layout and creates it
		_mapView = (MapView) v.findViewById(R.id.mapView);
		// The MapView must get the fragment's lifecycle calls (onCreate here, then onResume,
		// onPause and onDestroy below) or the map is not drawn or released correctly.
		_mapView.onCreate(savedInstanceState);

		// Initializes the map library before the map is used through getMap() further down in this
		// method.
		MapsInitializer.initialize(getActivity());

		_dataSetPicker
		.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> adapterView,
			                           View view, int i, long l)
			{
				// The guard stops selections that arrive while no datasets are loaded, e.g. after
				// locateUser has set the list to null, from indexing an empty or missing list.
				if (_currentDataSets != null
				    && !_currentDataSets.isEmpty())
				{
					// The index i matches the list because hydrateDataSetPicker builds the
					// spinner's adapter from this same list in the same order.
					_currentDataSet = _currentDataSets.get(i);
					mCurrentDatasetCode = _currentDataSet.datasetCode;
					checkGeosites(mCurrentRegionCode, mCurrentDatasetCode);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{

			}
		});

		_regionPicker.setDelegate(new RegionPicker.RegionPickerDelegate()
		{
			@Override
			public void requestAvailableRegions()
			{
			}

			@Override
			public void regionWasSelected(int index)
			{
				// The index refers to _regionList, which setRegionPicker filled with the region
				// names in the same order; the new code then drives checkDataSets.
				mCurrentRegion = _regionList.get(index);
				mCurrentRegionCode = mCurrentRegion.getCode();
				checkDataSets(mCurrentRegionCode);
			}

			@Override
			public void locateUser()
			{
				// Clearing the datasets makes the spinner listener ignore any selection until
				// checkDataSets sets a new list.
				_currentDataSets = null;
			}
		});

		_mapView.getMap().setMyLocationEnabled(true);

		if (savedInstanceState != null)
		{
			// Restores the camera saved by onSaveInstanceState under the same key, so a recreated
			// view keeps its position before any geosites move it.
			CameraPosition position = savedInstanceState.getParcelable("cameraPosition");
			_mapView.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(position));
		}
		// The bottom padding, in pixels, is left out of the area that camera updates fit into, so
		// the 50 px margin of the bounds fit in hydrateMap is measured inside it.
		_mapView.getMap().setPadding(0, 0, 0, 120);
		_cancelToken = new CancellationToken();

		// showMap only starts the user-location lookup; checkRegions then starts the region,
		// dataset and geosite chain, and hydrateMap uses the location only if it has arrived by
		// then.
		showMap();
		checkRegions();

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((MainActivity) getActivity()).displayBottomBar(false);
		// Shows the bottom bar state again on resume because other screens may have changed it
		// while this fragment was paused.
		_mapView.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		_mapView.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pending requests end cancelled, so no late callback reaches the detached activity.
		_cancelToken.cancel();
		_mapView.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Saves the current camera so onCreateView can restore it when the view is recreated.
		CameraPosition camera = _mapView.getMap().getCameraPosition();
		savedInstanceState.putParcelable("cameraPosition", camera);
	}

	// CALLS
	private void checkRegions()
	{
		// The dataset spinner stays hidden until a region's datasets arrive and
		// hydrateDataSetPicker makes it visible.
		_regionPicker.markAsLoading();
		_dataSetPicker.setVisibility(View.INVISIBLE);

		// A region remembered by the cache becomes the preferred selection; without one,
		// mCurrentRegionCode stays null and the first cached region is chosen once the region list
		// arrives.
		if (CacheHelper.getInstance(
			getActivity().getApplicationContext())
		    .getPreviousRegion() != null)
		{
			mCurrentRegionCode = CacheHelper.getInstance(
				getActivity().getApplicationContext())
			    .getPreviousRegion().getCode();
		}

		// checkRegions reports one of three outcomes: cancelled (only the loading indicator is
		// hidden), failed (toast, then the cached region list), or a result, where null means the
		// cache needs refreshing from fetchRegions.
		_commonService.checkRegions(_cancelToken, App.getAppContext())
		.continueWith(
		        new Continuation<ArrayList<Region>, Object>()
		        {
			        @Override
			        public Object then(Task<ArrayList<Region>> task)
			            throws Exception
			        {
				        if (task.isCancelled())
				        {
					        mLoadingIndicator.setVisibility(View.GONE);
				        } else if (task.isFaulted())
				        {
					        mLoadingIndicator.setVisibility(View.GONE);
					        Exception e = task.getError();
					        if (e instanceof NoConnectionException)
					        {
						        Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG)
						        .show();
					        } else
					        {
						        Toast.makeText(getActivity(), e.getMessage(),
						                       Toast.LENGTH_LONG).show();
					        }

					        // On failure the cached list is still shown, so the picker works
					        // offline with the regions saved by the last successful fetchRegions.
					        Regions regionResponse = CacheHelper
					                                 .getInstance(getActivity().getApplicationContext())
					                                 .getRegions();

					        if (regionResponse.regions != null)
					        {
						        setRegionPicker(regionResponse.regions);
						        // When no previous region was cached, the first cached region is
						        // picked; for example with cached codes A and B,
						        // mCurrentRegionCode becomes A and the picker is set to A's index.
						        if (mCurrentRegionCode == null)
						        {
							        mCurrentRegionCode = CacheHelper.getInstance(getActivity().getApplicationContext())
							                             .getRegions().regions.get(0).getCode();
						        }

						        _regionPicker.setCurrentRegionIndex(
						                CacheHelper.getInstance(
						                        getActivity().getApplicationContext())
						                .getRegionIndex(mCurrentRegionCode));
					        }

				        } else
				        {
					        ArrayList<Region> response = task.getResult();
					        if (response == null)
					        {
						        // A null result sends control to fetchRegions, which downloads the
						        // list, saves it to the cache and then fills the picker itself.
						        fetchRegions();
					        } else
					        {
						        setRegionPicker(response);
						        if (mCurrentRegionCode == null)
						        {
							        mCurrentRegionCode = CacheHelper.getInstance(getActivity().getApplicationContext())
							                             .getRegions().regions.get(0).getCode();
						        }
						        _regionPicker.setCurrentRegionIndex(
						                CacheHelper.getInstance(
						                        getActivity().getApplicationContext())
						                .getRegionIndex(mCurrentRegionCode));
					        }

				        }
				        return null;
			        }
		        });
	}

	private void fetchRegions()
	{
		// Unlike checkRegions, this always downloads the list; on success the list replaces the
		// cached regions and is saved before the picker is filled, so later fallbacks in the check
		// methods see it.
		_commonService.getRegions(_cancelToken, App.getAppContext())
		.continueWith(
		        new Continuation<ArrayList<Region>, Void>()
		        {
			        @Override
			        public Void then(Task<ArrayList<Region>> task)
			            throws Exception
			        {
				        if (task.isCancelled())
				        {
					        mLoadingIndicator.setVisibility(View.GONE);
				        } else if (task.isFaulted())
				        {
					        mLoadingIndicator.setVisibility(View.GONE);
					        Exception e = task.getError();
					        if (e instanceof NoConnectionException)
					        {
						        Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG)
						        .show();
					        } else
					        {
						        Toast.makeText(getActivity(), e.getMessage(),
						                       Toast.LENGTH_LONG).show();
					        }

					        Regions regionResponse = CacheHelper
					                                 .getInstance(getActivity().getApplicationContext())
					                                 .getRegions();

					        if (regionResponse.regions != null)
					        {
						        setRegionPicker(regionResponse.regions);
						        _regionPicker.setCurrentRegionIndex(
						                CacheHelper.getInstance(
						                        getActivity().getApplicationContext())
						                .getRegionIndex(mCurrentRegionCode));
					        }

				        } else
				        {
					        // The downloaded list is written into the cached Regions object first,
					        // so the getRegionIndex lookup below already searches the new list.
					        ArrayList<Region> response = task.getResult();
					        CacheHelper
					        .getInstance(getActivity().getApplicationContext())
					        .getRegions().regions = response;
					        CacheHelper
					        .getInstance(getActivity().getApplicationContext())
					        .saveRegions();

					        setRegionPicker(response);
					        // The picker index comes from the cache lookup of mCurrentRegionCode,
					        // so it can only point to the intended region if that code is in the
					        // downloaded list.
					        _regionPicker.setCurrentRegionIndex(
					                CacheHelper.getInstance(
					                        getActivity().getApplicationContext())
					                .getRegionIndex(mCurrentRegionCode));
				        }
				        return null;
			        }
		        });
	}

	private void checkDataSets(final String regionCode)
	{
		// The indicator stays visible until the continuation below hides it, whatever the outcome.
		mLoadingIndicator.setVisibility(View.VISIBLE);

		CacheHelper.getInstance(
			getActivity().getApplicationContext())
		.getRegionByCode(mCurrentRegionCode);

		// A cancelled task does nothing more; a failed one shows a toast and falls back to the
		// datasets cached on the region; a null result means the cache is out of date and
		// fetchDatasets is called.
		_commonService.checkDatasets(_cancelToken, App.getAppContext(),
		                             regionCode).continueWith(
		        new Continuation<ArrayList<Dataset>, Object>()
		        {
			        @Override
			        public Object then(Task<ArrayList<Dataset>> task)
			            throws Exception
			        {
				        mLoadingIndicator.setVisibility(View.GONE);
				        if (!task.isCancelled())
				        {
					        if (task.isFaulted())
					        {
						        Exception e = task.getError();
						        if (e instanceof NoConnectionException)
						        {
							        Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG)
							        .show();
						        } else
						        {
							        Toast.makeText(getActivity(), e.getMessage(),
							                       Toast.LENGTH_LONG).show();
						        }

						        Region region = CacheHelper.getInstance(
						                getActivity().getApplicationContext())
						                          .getRegionByCode(regionCode);

						        // If the cached region has no datasets, the spinner is left as it
						        // was and no geosite request follows.
						        if (region.mDatasets != null)
						        {
							        _currentDataSets = region.mDatasets;
							        hydrateDataSetPicker();
							        _dataSetPicker.setSelection(0);
						        }
					        } else
					        {
						        ArrayList<Dataset> response = task.getResult();
						        // Null triggers a download through fetchDatasets, which uses
						        // mCurrentRegionCode rather than regionCode; the two are equal
						        // when this method is called from regionWasSelected.
						        if (response == null)
						        {
							        fetchDatasets();
						        } else
						        {
							        _currentDataSets = response;
							        hydrateDataSetPicker();
							        _dataSetPicker.setSelection(0);
						        }
					        }
				        }
				        return null;
			        }
		        });
	}

	private void fetchDatasets()
	{
		// The whole flow downloads the datasets of mCurrentRegionCode; on success they are
		// attached to that region in the cache, saved, and shown, and on failure the region's
		// cached datasets are shown.
		mLoadingIndicator.setVisibility(View.VISIBLE);
		_commonService.getDatasets(_cancelToken, App.getAppContext(),
		                           mCurrentRegionCode).continueWith(
		        new Continuation<ArrayList<Dataset>, Void>()
		        {
			        @Override
			        public Void then(Task<ArrayList<Dataset>> task)
			            throws Exception
			        {
				        mLoadingIndicator.setVisibility(View.GONE);
				        if (!task.isCancelled())
				        {
					        if (task.isFaulted())
					        {
						        Exception e = task.getError();
						        if (e instanceof NoConnectionException)
						        {
							        Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG)
							        .show();
						        } else
						        {
							        Toast.makeText(getActivity(), e.getMessage(),
							                       Toast.LENGTH_LONG).show();
						        }

						        Region region = CacheHelper.getInstance(
						                getActivity().getApplicationContext())
						                          .getRegionByCode(mCurrentRegionCode);

						        if (region.mDatasets != null)
						        {
							        _currentDataSets = region.mDatasets;
							        hydrateDataSetPicker();
							        _dataSetPicker.setSelection(0);
						        }
					        } else
					        {
						        ArrayList<Dataset> response = task.getResult();
						        // Storing the datasets on the cached region before saving lets
						        // checkDataSets fall back to them on a later failure.
						        CacheHelper.getInstance(
						                getActivity().getApplicationContext())
						        .setRegionWithDatasets(response,
						                               mCurrentRegionCode);
						        CacheHelper.getInstance(
						                getActivity().getApplicationContext())
						        .saveRegions();
						        _currentDataSets = response;
						        hydrateDataSetPicker();
						        _dataSetPicker.setSelection(0);
					        }
				        }
				        return null;
			        }
		        });
	}

	private void checkGeosites(final String regionCode, final String datasetCode)
	{
		mLoadingIndicator.setVisibility(View.VISIBLE);
		// Runs the same three-way check as checkDataSets, but for the geosites of one dataset; a
		// failure draws the dataset's cached geosites and a null result calls fetchGeosites.
		_commonService.checkGeosites(_cancelToken, App.getAppContext(),
		                             regionCode, datasetCode).continueWith(
		        new Continuation<ArrayList<GeoEntity>, Object>()
		        {
			        @Override
			        public Object then(Task<ArrayList<GeoEntity>> task)
			            throws Exception
			        {
				        mLoadingIndicator.setVisibility(View.GONE);
				        if (!task.isCancelled())
				        {
					        if (task.isFaulted())
					        {
						        Exception e = task.getError();
						        if (e instanceof NoConnectionException)
						        {
							        Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG)
							        .show();
						        } else
						        {
							        Toast.makeText(getActivity(), e.getMessage(),
							                       Toast.LENGTH_LONG).show();
						        }

						        Dataset dataset = CacheHelper.getInstance(
						                getActivity().getApplicationContext())
						                           .getDatasetByCode(datasetCode,
						                                             regionCode);
						        // hydrateMap clears the map and returns when the cached list is
						        // null or empty, so a dataset with no cached geosites leaves a
						        // blank map.
						        hydrateMap(dataset.mGeosites);
					        } else
					        {
						        ArrayList<GeoEntity> response = task.getResult();
						        if (response == null)
						        {
							        // fetchGeosites reads mCurrentRegionCode and
							        // mCurrentDatasetCode; the spinner listener sets the dataset
							        // code just before calling checkGeosites, so both match the
							        // arguments here.
							        fetchGeosites();
						        } else
						        {
							        hydrateMap(response);
						        }
					        }
				        }
				        return null;
			        }
		        });
	}

	private void fetchGeosites()
	{
		mLoadingIndicator.setVisibility(View.VISIBLE);
		// Downloads the geosites for the current region and dataset codes; on success they are
		// stored on the cached dataset, saved, and drawn, and on failure the dataset's cached
		// geosites are drawn.
		_commonService.getGeosites(_cancelToken, App.getAppContext(),
		                           mCurrentRegionCode, mCurrentDatasetCode)
		.continueWith(
		        new Continuation<ArrayList<GeoEntity>, Void>()
		        {
			        @Override
			        public Void then(Task<ArrayList<GeoEntity>> task)
			            throws Exception
			        {
				        mLoadingIndicator.setVisibility(View.GONE);
				        if (!task.isCancelled())
				        {
					        if (task.isFaulted())
					        {
						        Exception e = task.getError();
						        if (e instanceof NoConnectionException)
						        {
							        Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG)
							        .show();
						        } else
						        {
							        Toast.makeText(getActivity(), e.getMessage(),
							                       Toast.LENGTH_LONG).show();
						        }

						        Dataset dataset = CacheHelper.getInstance(
						                getActivity().getApplicationContext())
						                           .getDatasetByCode(
						                               mCurrentDatasetCode,
						                               mCurrentRegionCode);

						        hydrateMap(dataset.mGeosites);
					        } else
					        {
						        ArrayList<GeoEntity> response = task.getResult();
						        // Storing the geosites before saving lets checkGeosites use them
						        // as its offline fallback next time.
						        CacheHelper.getInstance(
						                getActivity().getApplicationContext())
						        .setDatasetWithGeosites(response,
						                                mCurrentRegionCode,
						                                mCurrentDatasetCode);
						        CacheHelper.getInstance(
						                getActivity().getApplicationContext())
						        .saveRegions();

						        hydrateMap(response);
					        }
				        }
				        return null;
			        }
		        });
	}

	// MAP MANIPULATIONS
	private void showMap()
	{
		// Takes the region remembered by the cache as the current region until the region picker
		// reports a selection.
		mCurrentRegion = CacheHelper.getInstance(
			getActivity().getApplicationContext())
		    .getPreviousRegion();

		// Only stores the user's latest location; nothing is drawn here, and a cancelled or failed
		// lookup leaves _userLocation null so hydrateMap fits the camera to the geosites alone.
		_locationService.getLatestUserLocation().continueWith(
		        new Continuation<Location, Void>()
		        {
			        @Override
			        public Void then(
			            Task<Location> userLocationTask) throws Exception
			        {

				        if (!userLocationTask.isCancelled()
				            && !userLocationTask.isFaulted())
				        {
					        WLog.i(Constants.LogTag,
					               "Map centered on user (MapFragment::then)");
					        _userLocation = userLocationTask.getResult();
				        }
				        return null;
			        }
		        });
	}

	// HELPER METHODS
	private void hydrateDataSetPicker()
	{
		// Null and empty lists are handled the same way: the no-place text is shown instead of the
		// spinner.
		if (_currentDataSets != null && _currentDataSets.size() != 0)
		{
			mNoPlaceText.setVisibility(View.INVISIBLE);
			_dataSetPicker.setVisibility(View.VISIBLE);
			// Names are added in list order so a spinner position equals an index into
			// _currentDataSets.
			List<String> dataSetNames = new ArrayList<String>(
			    _currentDataSets.size());
			for (Dataset dataSet : _currentDataSets)
			{
				dataSetNames.add(dataSet.datasetName);
			}
			ArrayAdapter<String> dataSetPickerAdapter = new ArrayAdapter<String>(
			    getActivity(),
			    android.R.layout.simple_spinner_item, dataSetNames);
			dataSetPickerAdapter
			.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			_dataSetPicker.setAdapter(dataSetPickerAdapter);
		} else
		{
			mNoPlaceText.setVisibility(View.VISIBLE);
			_dataSetPicker.setVisibility(View.INVISIBLE);
			// No dataset selection will follow, so the loading indicator is hidden here and the
			// previous region's markers are cleared.
			mLoadingIndicator.setVisibility(View.INVISIBLE);
			_mapView.getMap().clear();
		}
	}

	private void setRegionPicker(ArrayList<Region> regionList)
	{
		// A null or empty list shows the no-city text and hides the picker; _regionList then keeps
		// its previous value.
		if (regionList != null && regionList.size() != 0)
		{
			mNoCityText.setVisibility(View.INVISIBLE);
			_regionPicker.setVisibility(View.VISIBLE);
			_regionList = regionList;
			List<String> regionNames = new ArrayList<String>(
			    _regionList.size());
			for (Region region : _regionList)
			{
				regionNames.add(region.getName());
			}
			// The picker receives only names, so selections come back as indices into _regionList
			// through regionWasSelected.
			_regionPicker.setAvailableRegions(regionNames);
		} else
		{
			mNoCityText.setVisibility(View.VISIBLE);
			_regionPicker.setVisibility(View.INVISIBLE);
			mLoadingIndicator.setVisibility(View.GONE);
		}
	}

	// unused
	private void fetchGeoDataSet(final Region region, String dataSetName)
	{

		_geoService.getGeoDataSet(region, dataSetName, _cancelToken, App.getAppContext()).continueWith(
		        new Continuation<List<GeoEntity>, Object>()
		        {
			        @Override
			        public Object then(
			            Task<List<GeoEntity>> geoDataSetTask)
			            throws Exception
			        {

				        if (!geoDataSetTask.isCancelled()
				            && !geoDataSetTask.isFaulted())
				        {
					        _currentGeoDataSet = geoDataSetTask.getResult();
					        hydrateMap(_currentGeoDataSet);
				        }
				        return null;
			        }
		        });
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	private void hydrateMap(List<GeoEntity> geoDataSet)
	{
		// Clearing first removes the previous dataset's markers, so an empty or null list leaves
		// an empty map.
		_mapView.getMap().clear();
		if (geoDataSet == null || geoDataSet.size() == 0)
		{
			return;
		}

		// Every call builds a new mapping, so marker ids from earlier calls, which clear()
		// removed, no longer appear in it.
		_markerMappings = new HashMap<String, GeoEntity>(geoDataSet.size());

		LatLngBounds.Builder latLongBoundsBuilder = new LatLngBounds.Builder();

		// The adapter builds the info window body from the marker's title and snippet.
		_mapView.getMap().setInfoWindowAdapter(new CustomInfoWindowAdapter());

		// Init with the user position as one of the map markers.
		if (_userLocation != null)
		{
			// Including the user position makes the first camera move fit both the user and the
			// geosites.
			latLongBoundsBuilder.include(new LatLng(_userLocation.getLatitude(),
			                                        _userLocation.getLongitude()));
		}

		// Add each item in the list into the MapView Object
		if (geoDataSet.size() > 0)
		{
			// The bounds are seeded with the first entity and then updated in the loop, so they
			// cover every geosite and, unlike the bounds builder, never the user position.
			double geoMaxLat = geoDataSet.get(0)._latitude;
			double geoMinLat = geoDataSet.get(0)._latitude;
			double geoMaxLong = geoDataSet.get(0)._longitude;
			double geoMinLong = geoDataSet.get(0)._longitude;

			for (GeoEntity geoEntity : geoDataSet)
			{
				final LatLng latLong = new LatLng(geoEntity._latitude,
				                                  geoEntity._longitude);

				if (geoMaxLat < geoEntity._latitude)
				{
					geoMaxLat = geoEntity._latitude;
				}
				if (geoMinLat >= geoEntity._latitude)
				{
					geoMinLat = geoEntity._latitude;
				}
				if (geoMaxLong < geoEntity._longitude)
				{
					geoMaxLong = geoEntity._longitude;
				}
				if (geoMinLong >= geoEntity._longitude)
				{
					geoMinLong = geoEntity._longitude;
				}

				// The description becomes the snippet only when present; a marker without a
				// snippet shows an empty description line in the info window.
				MarkerOptions markerOptions = new MarkerOptions().position(
				                                 latLong).title(geoEntity._name);
				if (geoEntity._description != null)
				{
					markerOptions = markerOptions.snippet(geoEntity._description);
				}
				Marker addedMarker = _mapView.getMap().addMarker(markerOptions);

				// Marker ids from the map are the keys, so a marker can be traced back to its
				// geosite entity.
				_markerMappings.put(addedMarker.getId(), geoEntity);

				// Bounds builder will adjust the boundaries of the map
				// accordingly as each position is included.
				latLongBoundsBuilder.include(latLong);
			}

			final double maxLatitude = geoMaxLat;
			final double minLatitude = geoMinLat;
			final double maxLongitude = geoMaxLong;
			final double minLongitude = geoMinLong;

			// Two camera steps: first fit the bounds of user and geosites with a 50 px margin over
			// 300 ms, then, once that finishes, center on the geosites' midpoint at the fitted
			// zoom.
			_mapView.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(
			                                    latLongBoundsBuilder.build(), 50), 300,
			                                new AmazonMap.CancelableCallback()
			{
				@Override
				public void onFinish()
				{

					// Centers on the midpoint of the geosites' extremes; for sites at latitudes
					// 45.0 and 45.4 and longitudes -75.8 and -75.6, with the user at (45.2,
					// -76.0), the camera ends at (45.2, -75.7), ignoring the user's longitude.
					_mapView.getMap().animateCamera(CameraUpdateFactory.newLatLng(new LatLng(((maxLatitude + minLatitude) / 2f),
					                                                                         ((maxLongitude + minLongitude) / 2f))));
				}

				@Override
				public void onCancel()
				{

				}
			});

		} else
		{
			_mapView.getMap().animateCamera(CameraUpdateFactory.newLatLng(new LatLng(
			                                    mCurrentRegion.lat,
			                                    mCurrentRegion.lon)));
		}
	}

	/**
	 * Sets a threshold for the max zoom level possible.
	 */
	private static final double MAX_ZOOM_THRESHOLD = 0.005;

	private LatLngBounds adjustBoundsForMaxZoomLevel(LatLngBounds bounds)
	{
		LatLng sw = bounds.southwest;
		LatLng ne = bounds.northeast;
		double deltaLat = Math.abs(sw.latitude - ne.latitude);
		double deltaLon = Math.abs(sw.longitude - ne.longitude);

		if (deltaLat < MAX_ZOOM_THRESHOLD)
		{
			sw = new LatLng(sw.latitude - (MAX_ZOOM_THRESHOLD - (deltaLat / 2)),
			                sw.longitude);
			ne = new LatLng(ne.latitude + (MAX_ZOOM_THRESHOLD - (deltaLat / 2)),
			                ne.longitude);
			bounds = new LatLngBounds(sw, ne);
		} else if (deltaLon < MAX_ZOOM_THRESHOLD)
		{
			sw = new LatLng(
			    sw.latitude,
			    sw.longitude - (MAX_ZOOM_THRESHOLD - (deltaLon / 2)));
			ne = new LatLng(
			    ne.latitude,
			    ne.longitude + (MAX_ZOOM_THRESHOLD - (deltaLon / 2)));
			bounds = new LatLngBounds(sw, ne);
		}

		return bounds;
	}

	/**
	 * Lets markers show their title and snippet in a custom layout inside the map's default info
	 * window frame.
	 */
	class CustomInfoWindowAdapter implements
	    AmazonMap.InfoWindowAdapter
	{

		public CustomInfoWindowAdapter()
		{
		}

		@Override
		public View getInfoWindow(Marker marker)
		{
			// Returning null keeps the default window frame, so the map then calls getInfoContents
			// for the body.
			return null;
		}

		@Override
		public View getInfoContents(Marker marker)
		{
			// The layout is inflated with no parent because the map, not a view group here, hosts
			// the returned view.
			View v = LayoutInflater.from(
			             getActivity().getApplicationContext()).inflate(
			             R.layout.map_overlay_window, null);
			String description = marker.getSnippet();
			TextView title = (TextView) v.findViewById(R.id.overlay_title);
			TextView desc = (TextView) v.findViewById(R.id.overlay_desc);
			title.setText(marker.getTitle());
			desc.setText(description);
			return v;
		}
	}
}
