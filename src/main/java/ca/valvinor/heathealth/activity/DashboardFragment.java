/*
 * Drives the main dashboard screen: when the view is created and on each pull-to-refresh it runs
 * the common service's checksum call, applies feature switches read from CacheHelper, then
 * resolves the current region and loads air-quality and weather data for the closest matching
 * regions. Each step is a Bolts task whose continuation starts the next step, so the order is
 * checksum, region check or download, location lookup, then AQHI and weather requests side by
 * side, with the forecast following the current weather. Results are written into the CacheHelper
 * singleton before they are drawn, and onResume redraws from that cache and from the fragment's
 * own fields. All requests share one CancellationToken, which onStop cancels. A nested ViewPager
 * subclass and its adapter show five daily tips chosen by the current temperature.
 */
package ca.valvinor.heathealth.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import ca.valvinor.heathealth.App;
import ca.valvinor.heathealth.CacheHelper;
import ca.valvinor.heathealth.Constants;
import ca.valvinor.heathealth.R;
import ca.valvinor.heathealth.TimeHelper;
import ca.valvinor.heathealth.domain.AQHIData;
import ca.valvinor.heathealth.domain.Alerts;
import ca.valvinor.heathealth.domain.Region;
import ca.valvinor.heathealth.domain.Regions;
import ca.valvinor.heathealth.domain.Temperature;
import ca.valvinor.heathealth.domain.Tip;
import ca.valvinor.heathealth.domain.WeatherData;
import ca.valvinor.heathealth.domain.WeatherForecastPart;
import ca.valvinor.heathealth.infrastructure.CancellationToken;
import ca.valvinor.heathealth.infrastructure.NoConnectionException;
import ca.valvinor.heathealth.services.AirQualityService;
import ca.valvinor.heathealth.services.CommonService;
import ca.valvinor.heathealth.services.LocationChangeListener;
import ca.valvinor.heathealth.services.LocationService;
import ca.valvinor.heathealth.services.ServiceLocator;
import ca.valvinor.heathealth.services.TipService;
import ca.valvinor.heathealth.services.WeatherService;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as a LocationChangeListener, but onLocationChanged is also called directly from
 * onResume when the cache's mIsLocationChanged flag is set; both paths clear that flag before
 * reloading.
 */
public class DashboardFragment extends AppFragment implements LocationChangeListener {

	// Navigation
	private TopLevelNavigator _topLevelNavigator;

	// Services
	private CommonService _commonService;
	/**
	 * Resolved from ServiceLocator in onCreate, before onCreateView wires the listeners that call
	 * them.
	 */
	private LocationService _locationService;
	private TipService _tipService;
	private AirQualityService _airQualityService;
	private WeatherService _weatherService;

	// Cancellation of pending requests
	private CancellationToken _cancelToken;

	// Data
	private ArrayList<Region> _availableAQHIRegions;
	/**
	 * Last weather observation that loaded successfully. hydrateTip, updateLowHigh and onResume
	 * read it, and a failed weather request leaves the previous value in place.
	 */
	private WeatherData _weatherData;

	/**
	 * Forecast high and low set by updateLowHigh; either may be null. They are kept so onResume
	 * can format them again through CacheHelper's display methods.
	 */
	private Temperature mTempHighData, mTempLowData; 
	// UI
	private ViewGroup _widgetsContainer;
	private ProgressBar _loadingActivityIndicator;
	private ViewGroup _errorView;
	private Button _tryAgainButton;
	private View _weatherWidgetContainer;
	private TextView _temperatureLabel;
	private View _aqhiWidgetContainer;
	private TextView _aqhiObservationLabel;
	private View _tipsButton;
	private View _heatAlertsButton;
	private View _showMapScreenButton;

	private View _shareButton;

    private TextView mTemperatureUnit;
    private TextView _tempHigh;
    private TextView _tempLow;
    private TextView mRiskLabel;
    private ImageView mAQHIIcon;
    private ViewPager mTipPager;
    /**
     * Draws mTipList; its page count is zero while that list is null.
     */
    private TipAdapter mTipAdapter;
    /**
     * Null until hydrateTip first runs, and replaced by a new list on each later run.
     */
    private ArrayList<Tip> mTipList;

    private ImageView mDashboardIcon;

	// Alerts
    private View mAlertContainer;
    private View mAlertAQHIContainer;
    private View mAlertTempContainer;
    private TextView mHeatAlertText;

	private Button _showDummyNotificationButton;

	private View _rootView;

	private View _tipContainer;

	private TextView _tipLabel;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Cast in onCreate; used to toggle the bottom bar and to set the location label shown by the
     * activity.
     */
    private MainActivity _parentActivity;


    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Only service lookups happen here. No view exists yet, so every view reference is filled
		// in onCreateView.
		super.onCreate(savedInstanceState);
		_topLevelNavigator = ServiceLocator.resolveTopLevelNavigator();
		_locationService = ServiceLocator.resolveLocationService();
		_commonService = ServiceLocator.resolveCommonService();
		_tipService = ServiceLocator.resolveTipService();
		_airQualityService = ServiceLocator.resolveAirQualityService();
		_weatherService = ServiceLocator.resolveWeatherService();
        // The cast throws a ClassCastException unless the host activity is a MainActivity.
        _parentActivity = (MainActivity)getActivity();
	}

	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
	 Bundle savedInstanceState) {
		 super.onCreateView(inflater, container, savedInstanceState);
		 _topLevelNavigator = ServiceLocator.resolveTopLevelNavigator();
		 // The bottom bar is shown here and again in onResume, so it appears on both first
		 // creation and return to this screen.
		 _parentActivity.displayBottomBar(true);

		 View dashboardView = inflater.inflate(R.layout.dashboard_screen, container,
		 false);

        mSwipeRefreshLayout = (SwipeRefreshLayout) dashboardView.findViewById(R.id.refresh_layout);

        // Pull-to-refresh restarts the whole chain from checksum, including the feature switches,
        // not just the feed.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    checksum();
                }
            }
        );
        mSwipeRefreshLayout.setColorScheme(android.R.color.holo_green_dark,
                android.R.color.holo_red_dark,
                android.R.color.holo_blue_dark,
                android.R.color.holo_orange_light);

        // Posted to the view's message queue so it runs on the UI thread after the view is
        // attached. This first checksum call is what loads the dashboard when the view is created.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                 mSwipeRefreshLayout.setRefreshing(true);
                 checksum();

            }
        });


		 // One token shared by every request this fragment starts. onStop cancels it, and each
		 // continuation handles the cancelled case, mostly by stopping the spinner.
		 _cancelToken = new CancellationToken();

		 LinearLayout tipContainer = (LinearLayout)dashboardView.findViewById(R.id.pagerContainer);
        // Uses the nested WrapContentHeightViewPager, so the pager inside pagerContainer takes the
        // height of its tallest tip page.
        this.mTipPager = new WrapContentHeightViewPager(getActivity().getApplicationContext());
        tipContainer.addView(this.mTipPager);

        this.mTipAdapter = new TipAdapter();
        this.mTipPager.setAdapter(this.mTipAdapter);

        // With clip-to-padding off, the side padding leaves room where neighbouring tips show at
        // the edges. The page gap is half that padding; for example, a padding of 32 px gives a 16
        // px gap.
        this.mTipPager.setClipToPadding(false);
        this.mTipPager.setPadding(getResources().getDimensionPixelOffset(R.dimen.tip_pager_padding), 0
                ,getResources().getDimensionPixelOffset(R.dimen.tip_pager_padding), 0 );
        this.mTipPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.tip_pager_padding)/2);

        // Disable pull-to-refresh while the tips are swiped horizontally
        mTipPager.setOnTouchListener(new View.OnTouchListener() {
            // Raw screen coordinates of the last ACTION_DOWN. They live in the listener because
            // each touch event arrives in a separate call.
            int downX = 0, downY = 0;
            int dragthreshold = 30;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int distanceX, distanceY;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = (int) event.getRawX();
                        downY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        distanceX = Math.abs((int) event.getRawX() - downX);
                        distanceY = Math.abs((int) event.getRawY() - downY);
                        // A drag wider than it is tall and over 30 px turns off pull-to-refresh.
                        // Moving 40 px sideways and 10 px down disables it; 20 px sideways stays
                        // under the threshold and keeps it enabled.
                        if (distanceX > distanceY && distanceX > dragthreshold) {
                            mSwipeRefreshLayout.setEnabled(false);
                        } else {
                            mSwipeRefreshLayout.setEnabled(true);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Lifting the finger always re-enables pull-to-refresh, whatever the drag
                        // did. The case then falls into default, which only breaks.
                        mSwipeRefreshLayout.setEnabled(true);
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the ViewPager still receives it
                // and scrolls.
                return false;
            }
        });

		_rootView = dashboardView;
		_widgetsContainer = (ViewGroup) dashboardView.findViewById(R.id.widgetsContainer);
		_loadingActivityIndicator = (ProgressBar)dashboardView.findViewById(R.id.loadingActivityIndicator);
		_errorView = (ViewGroup) dashboardView.findViewById(R.id.errorView);
		_tryAgainButton = (Button) dashboardView.findViewById(R.id.tryAgainButton);
		

		_weatherWidgetContainer = dashboardView.findViewById(R.id.weatherWidgetContainer);
		_temperatureLabel = (TextView) dashboardView.findViewById(R.id.temperatureLabel);
        mTemperatureUnit = (TextView) dashboardView.findViewById(R.id.temperatureUnit);
        _tempHigh = (TextView) dashboardView.findViewById(R.id.dashboard_high);
        _tempLow = (TextView) dashboardView.findViewById(R.id.dashboard_low);

        _aqhiWidgetContainer = dashboardView.findViewById(R.id.aqhiWidgetContainer);
		_aqhiObservationLabel = (TextView) dashboardView.findViewById(R.id.aqhiObservationLabel);
		_tipsButton = dashboardView.findViewById(R.id.tipsButton);
		_heatAlertsButton = dashboardView.findViewById(R.id.heatAlertsButton);
		_showMapScreenButton = dashboardView.findViewById(R.id.showMapScreenButton);
        mRiskLabel = (TextView) dashboardView.findViewById(R.id.riskLabel);

         mDashboardIcon = (ImageView) dashboardView.findViewById(R.id.dashboard_icon);
        mAQHIIcon = (ImageView) dashboardView.findViewById(R.id.aqhi_icon);

		_shareButton = dashboardView.findViewById(R.id.sharesButton);


        mAlertContainer = dashboardView.findViewById(R.id.alerts_container);
        mAlertAQHIContainer = dashboardView.findViewById(R.id.alerts_aqhi_container);
        mAlertTempContainer = dashboardView.findViewById(R.id.alerts_temp_container);
        mHeatAlertText = (TextView) dashboardView.findViewById(R.id.heat_alert_text);
        // Tapping the alert banner opens AlertPopUpFragment as a dialog, tagged with its class's
        // simple name.
        this.mAlertContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertPopUpFragment newFragment = new AlertPopUpFragment();

                String tag = AlertPopUpFragment.class.getSimpleName();
                newFragment.show(getFragmentManager(), tag);
            }
        });





		// Try again reruns fetchData only. The checksum and the feature switches are not applied
		// again.
		_tryAgainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fetchData();
			}
		});
		_weatherWidgetContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_topLevelNavigator.navigateToScreen(Screen.Weather);
			}
		});
		_aqhiWidgetContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_topLevelNavigator.navigateToScreen(Screen.AirQuality);
			}
		});
		_heatAlertsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHeatAlertsScreen();
			}
		});
		_tipsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTipsScreen();
			}
		});

		_showMapScreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMapScreen();
			}
		});
		_shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Reuses the refresh spinner as progress for the share-text request; the
                // continuation turns it off on every outcome.
                mSwipeRefreshLayout.setRefreshing(true);
                // Share text type: 1 heat alert, 2 AQHI alert, 3 no alert, 4 both alerts
                final int selectType;
                // The combined case must be tested first, because either single check would also
                // be true when both alert flags are set.
                if(CacheHelper.getInstance(getActivity().getApplicationContext()).checkIfShowAQHIAlert() &&
                CacheHelper.getInstance(getActivity().getApplicationContext()).checkIfShowHeatAlert()) selectType = Constants.COMBINED;
                else if(CacheHelper.getInstance(getActivity().getApplicationContext()).checkIfShowHeatAlert()) selectType = Constants.TEMP;
                else if(CacheHelper.getInstance(getActivity().getApplicationContext()).checkIfShowAQHIAlert()) selectType = Constants.AQHI;
                else selectType = Constants.GENERAL;

				_commonService.getShareText(_cancelToken, App.getAppContext(), selectType).continueWith(
					new Continuation<String, Object>() {
						@Override
						public Object then(Task<String> task) throws Exception {
							mSwipeRefreshLayout.setRefreshing(false);
							if (!task.isCancelled()) {
								if (task.isFaulted()) {
									Exception error = task.getError();
									if (error instanceof NoConnectionException) {
										Toast.makeText(getActivity().getApplicationContext(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(getActivity().getApplicationContext(), "Server Error :  please try again later", Toast.LENGTH_LONG).show();
									}
								} else {

									String text = task.getResult();
									// A null text is reported the same way as a server error, and
									// nothing is shared.
									if(text== null){

										Toast.makeText(getActivity().getApplicationContext(), "Server Error :  please try again later", Toast.LENGTH_LONG).show();
										return null;
									}
									// Only GENERAL text is filled in here. <tempValue> becomes the
									// display temperature followed by the display unit;
									// getDisplayTemperature is passed null when no weather is
									// cached. <aqhiValue> becomes the rounded observation, for
									// example 3.6 gives 4, or a dash when no AQHI data is cached.
									if (Constants.GENERAL==selectType){
										WeatherData weatherData;
										weatherData = CacheHelper.getInstance(getActivity().getApplicationContext()).mWeatherData;
										AQHIData aqhiData = CacheHelper.getInstance(getActivity().getApplicationContext()).mAQHIData;
										text=text.replace("<tempValue>", CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperature(weatherData == null ? null : weatherData.getTemperature())+ CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperatureUnit());
										text=text.replace("<aqhiValue>", aqhiData == null ? "-" : ""+Math.round(aqhiData.getObservation()));
									}
									// Plain-text ACTION_SEND wrapped in a chooser, so the user
									// picks the app that receives the text.
									Intent shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, text);
									startActivity(Intent.createChooser(shareIntent, "Weather Active"));
								}
							}
							return null;
						}
					}
				);

			}
		});

		return dashboardView;
	 }

	/**
	 * Redraws from data already held: temperature labels from the fields, AQHI from the cache,
	 * alerts from the cache's alert fields. A reload happens only when the location flag is set.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// _weatherData stays null until the first successful weather load, so nothing is redrawn
		// before that. The labels are formatted again through CacheHelper, so its current display
		// settings apply on return to this screen.
		if(_temperatureLabel != null && mTemperatureUnit != null && _weatherData != null) {
			_temperatureLabel.setText(CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperature(_weatherData.getTemperature()));
			mTemperatureUnit.setText(CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperatureUnit());

            _tempHigh.setText(CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperature(mTempHighData));
            _tempLow.setText(CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperature(mTempLowData));
		}

        // Filled by fetchAQHIData; null until the first AQHI load succeeds.
        AQHIData aqhiData = CacheHelper.getInstance(getActivity().getApplicationContext()).mAQHIData;
        if(aqhiData!=null)
            updateAQHIBox(aqhiData);
		((MainActivity)getActivity()).showActionBar();
        ((MainActivity) getActivity()).hideBackBar();

        if(_parentActivity != null){
            _parentActivity.displayBottomBar(true);
        }

		// When the cache's flag is true, onLocationChanged clears it and reloads the feed for the
		// stored region.
		if(CacheHelper.getInstance(getActivity().getApplicationContext()).mIsLocationChanged)
        {
         this.onLocationChanged();
        }

        updateAlerts();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every pending request when the fragment stops. The token is only replaced when
        // onCreateView runs again.
        if (_cancelToken != null) {
            _cancelToken.cancel();
        }
    }

	/**
	 * Confirms the region list, then either locates the user or, when a fixed region is stored,
	 * loads the feed directly. A null or current-location previous region means GPS mode. In GPS
	 * mode the label shows the loading text until getGPSLocation sets a name.
	 */
	private void fetchData() {
        Region previousRegion = CacheHelper.getInstance(getActivity().getApplicationContext()).getPreviousRegion();
        if(previousRegion == null || previousRegion.isCurrentLocation == true)
            _parentActivity.setLocationLabel(getResources().getString(R.string.loading));
		_commonService.checkRegions(_cancelToken, App.getAppContext()).continueWith(
				new Continuation<ArrayList<Region>, Object>() {
					@Override
					public Object then(Task<ArrayList<Region>> task) throws Exception {
						// A cancelled check only stops the spinner; no location lookup or feed
						// follows.
						if (task.isCancelled()) {
                             mSwipeRefreshLayout.setRefreshing(false);
						} else {
							if (task.isFaulted()) {
                                mSwipeRefreshLayout.setRefreshing(false);
								Exception error = task.getError();
								if (error instanceof NoConnectionException) {
									Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
								} else {
                                    Toast.makeText(getActivity(), "Server Error :  please try again later", Toast.LENGTH_LONG).show();
								}
								// fall back to the cached regions for the location lookup
                                Regions regions = CacheHelper.getInstance(getActivity().getApplicationContext()).getRegions();
                                // The fallback runs only when the cache still holds a region list.
                                // Otherwise the chain ends here, with the spinner already stopped.
                                if(regions!= null && regions.regions!= null){
                                    getGPSLocation(regions.regions);
                                }
								return null;
							}
							ArrayList<Region> result = task.getResult();
                            // A null list from checkRegions hands over to fetchRegions, which
                            // downloads and saves the full list before locating.
                            if(result ==null){
                                fetchRegions();
                                return null;
                            }
							// Read again when the task ends, rather than reusing the value read
							// before the request.
							Region previousRegion = CacheHelper.getInstance(getActivity().getApplicationContext()).getPreviousRegion();
							if(previousRegion == null || previousRegion.isCurrentLocation == true){
								getGPSLocation(result);

							}else{
								fetchFeed();
							}
                        }
                        return null;
                    }
                }
        );
    }


	/**
	 * Downloads the full region list, persists it in the cache and then locates the user against
	 * it. On failure, it falls back to the cached list the same way fetchData does.
	 */
	private void fetchRegions() {
		_commonService.getRegions(_cancelToken, App.getAppContext()).continueWith(
			new Continuation<ArrayList<Region>, Void>() {
				@Override
				public Void then(Task<ArrayList<Region>> task) throws Exception {

                    if (task.isCancelled()) {
                        mSwipeRefreshLayout.setRefreshing(false);
					} else {
						if (task.isFaulted()) {
                            mSwipeRefreshLayout.setRefreshing(false);
							Exception error = task.getError();
							if (error instanceof NoConnectionException) {
								Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
							} else {
                                Toast.makeText(getActivity(), "Server Error :  please try again later", Toast.LENGTH_LONG).show();
							}

                            Regions regions = CacheHelper.getInstance(
                                    getActivity().getApplicationContext()).getRegions();
                            // Falls back to the list already held in the cache after the error
                            // toast.
                            if(regions.regions!= null){
                                getGPSLocation(regions.regions);
							}
							return null;
						}
						ArrayList<Region> regions = task.getResult();
                        // The downloaded list replaces the regions inside the cached Regions
                        // object and is then persisted with saveRegions.
                        CacheHelper.getInstance(getActivity().getApplicationContext()).getRegions().regions = regions;
                        CacheHelper.getInstance(getActivity().getApplicationContext()).saveRegions();
                        // The alerts may have arrived before the regions they are matched against.
                        updateAlerts();
                        // Clearing the previous region sends getGPSLocation into its lookup path,
                        // so no region from the old list is reused.
                        CacheHelper.getInstance(getActivity().getApplicationContext()).setPreviousRegion(null);
                        getGPSLocation(regions);
					}
					return null;
				}
			}
		);
	}

	/**
	 * Runs the common service's getRegion over the given list, then shows whatever the cache holds
	 * as the previous region; the task's own result is never read. A fault only adds a toast, so a
	 * cached or default region is still used afterwards. When neither exists, the label shows the
	 * noCity text and no feed is loaded.
	 */
	private void getGPSLocation(final ArrayList<Region> regions) {
		_commonService.getRegion(regions, App.getAppContext()).continueWith(
				new Continuation<Region, Void>() {
					@Override
					public Void then(Task<Region> task) throws Exception {

                        if (task.isCancelled()) {
                            mSwipeRefreshLayout.setRefreshing(false);
						}else {

							if (task.isFaulted()) {
                                mSwipeRefreshLayout.setRefreshing(false);
								Toast.makeText(getActivity(), "Cannot detect your location, please enable your location in the settings.", Toast.LENGTH_LONG).show();
                            }

                            // Read after getRegion has completed, so any region that call stored
                            // in the cache is picked up here.
                            Region closestRegion = CacheHelper.getInstance(getActivity().getApplicationContext()).getPreviousRegion();
                            if (closestRegion != null) {
                                ((MainActivity) getActivity()).setLocationLabel(closestRegion.getName());
                                fetchFeed();

                            }else{

                                // Asks the cache for a default region, then reads the previous
                                // region again to see whether one was set.
                                CacheHelper.getInstance(getActivity().getApplicationContext()).generateDefaultLocation();
                                Region defaultRegion = CacheHelper.getInstance(getActivity().getApplicationContext()).getPreviousRegion();
                                if(defaultRegion == null){
                                    mSwipeRefreshLayout.setRefreshing(false);
                                    ((MainActivity)getActivity()).setLocationLabel(getResources().getString(R.string.noCity));
                                }else {
                                    ((MainActivity) getActivity()).setLocationLabel(defaultRegion.getName());
                                    fetchFeed();

                                }

                            }
						}
						return null;
					}
				}
			);
	}


	/**
	 * Starts both loads without waiting for either. Each ends by stopping the spinner, so it stops
	 * when whichever load finishes or returns early first.
	 */
	private void fetchFeed() {
		getAQHIData();
		getWeatherData();
	}

	private void showHeatAlertsScreen() {
		_topLevelNavigator.navigateToScreen(Screen.HeatAlertInfo);
	}

	private void showTipsScreen() {
		_topLevelNavigator.navigateToScreen(Screen.TipCategories);
	}

	private void showMapScreen() {
		_topLevelNavigator.navigateToScreen(Screen.Map);
	}


    /**
     * Picks a category from the current temperature. A value of 31 or exactly 30 gives VERY_HOT,
     * 27 or exactly 25 gives HOT, and 24 or no weather data gives MODERATE.
     */
    private void hydrateTip()
    {
        String dailyTipCategory;

        if (this._weatherData == null)
        {
            dailyTipCategory = "MODERATE";
        }
        else if (this._weatherData.getTemperature().getValue() >= 30)
        {
            dailyTipCategory = "VERY_HOT";
        }
        else if (this._weatherData.getTemperature().getValue() >= 25)
        {
            dailyTipCategory = "HOT";
        }
        else
        {
            dailyTipCategory = "MODERATE";
        }
        // getRandomDailyTips must return at least five tips, because the loop reads indexes 0 to 4
        // without a size check.
        List<Tip> tips = this._tipService.getRandomDailyTips(dailyTipCategory);
        mTipList = new ArrayList<Tip>();
        Tip newTip;
        for (int i =0 ; i < 5; i++){
            Tip tip =  tips.get(i);
            // Only the content is copied, into fresh Tip objects whose second field is empty.
            newTip = new Tip(tip.getContent(), "");
            mTipList.add(newTip);
        }
        // mTipList was replaced before this call, so the adapter's count and pages now come from
        // the new list.
        this.mTipAdapter.notifyDataSetChanged();

    }

	@Override
	public void onLocationChanged() {

		// mSwipeRefreshLayout is null until onCreateView has run, hence the check before starting
		// the spinner.
		if (mSwipeRefreshLayout!=null)mSwipeRefreshLayout.setRefreshing(true);
        // Clearing the flag first stops onResume from calling this again for the same change.
        CacheHelper.getInstance(getActivity().getApplicationContext()).mIsLocationChanged = false;
        Region previousRegion = CacheHelper.getInstance(getActivity().getApplicationContext()).getPreviousRegion();
        if(previousRegion == null || previousRegion.isCurrentLocation == true){
            // GPS mode searches the cached region list again. A fixed region is shown and its feed
            // loaded at once.
            getGPSLocation(CacheHelper.getInstance(getActivity().getApplicationContext()).getRegions().regions);
        }
        else
        {
            ((MainActivity) getActivity()).setLocationLabel(previousRegion.getName());
            fetchFeed();
        }

	}


    /**
     * The checksum task's own outcome, including a fault or cancellation, is not inspected. Once
     * it ends, the cache's mDisable flag decides between a blocking notice and the normal load.
     */
    private void checksum() {
        _commonService.checksum( _cancelToken, App.getAppContext()).continueWith(
                new Continuation<Void, Object>() {
                    @Override
                    public Object then(Task<Void> task) throws Exception {
                        if (CacheHelper.getInstance(getActivity().getApplicationContext()).mDisable){

                            _commonService.getDisableText(_cancelToken, App.getAppContext()).continueWith(
                                    new Continuation<String, Object>() {
                                        @Override
                                        public Object then(Task<String> task) throws Exception {
                                            // The spinner stops as soon as the disable text
                                            // returns, whatever the outcome.
                                            mSwipeRefreshLayout.setRefreshing(false);
                                            if (!task.isCancelled()) {
                                                if (task.isFaulted()) {
                                                    Exception error = task.getError();
                                                    if (error instanceof NoConnectionException) {
                                                        Toast.makeText(getActivity().getApplicationContext(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                                                    } else {
                                                        Toast.makeText(getActivity().getApplicationContext(), "Server Error :  please try again later", Toast.LENGTH_LONG).show();
                                                    }
                                                } else {

                                                    String text = task.getResult();
                                                    // A non-cancelable dialog whose only button ends the
                                                    // process with System.exit(0), so back or an outside
                                                    // tap cannot dismiss it.
                                                    new AlertDialog.Builder(getActivity())
                                                            .setTitle("Weather Active")
                                                            .setCancelable(false)
                                                            .setMessage(text)
                                                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                                                         @Override
                                                                         public void onClick(DialogInterface dialog, int which) {
                                                                             System.exit(0);
                                                                }
                                                            }).show();
                                                }
                                                    }
                                            return null;

                                        }
                                    } );
                        }else {
                            // Feature switches from the cache: the share button and the tip pager
                            // are each either VISIBLE or GONE.
                            if(CacheHelper.getInstance(getActivity().getApplicationContext()).mShareOn)_shareButton.setVisibility(View.VISIBLE);
                            else _shareButton.setVisibility(View.GONE);
                            if(CacheHelper.getInstance(getActivity().getApplicationContext()).mTipsOn)mTipPager.setVisibility(View.VISIBLE);
                            else mTipPager.setVisibility(View.GONE);
                            // With alerts on, the alert checks start here and run alongside
                            // fetchData below. With alerts off, the heat alerts button is
                            // INVISIBLE, which keeps its space in the layout, and the banner is
                            // GONE.
                            if(CacheHelper.getInstance(getActivity().getApplicationContext()).mAlertsOn){
                                _heatAlertsButton.setVisibility(View.VISIBLE);
                                checkTempAlerts();
                            }
                            else{
                                _heatAlertsButton.setVisibility(View.INVISIBLE);
                                mAlertContainer.setVisibility(View.GONE);
                            }
                            // fetchData runs only on this branch, so when mDisable is set no
                            // regions or feed are loaded.
                            fetchData();

                        }
                        return null;
                    }
                }
        );


    }



    /**
     * First of two chained alert checks: checkAlert with true stores its result as mHeatAlerts,
     * and only a successful result goes on to checkAQHIAlerts. A cancelled or failed check ends
     * the chain without calling updateAlerts, leaving the banner as it was.
     */
    private void checkTempAlerts(){
        _commonService.checkAlert(_cancelToken, App.getAppContext(), true)
                .continueWith(new Continuation<Alerts, Object>() {
                    @Override
                    public Object then(Task<Alerts> task) throws Exception {

                        if (task.isCancelled())
                        {
                            return null;

                        }

                        if (task.isFaulted()) {
                            Exception error = task.getError();
                            if (error instanceof NoConnectionException) {
                                Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity(), "Server Error :  please try again later", Toast.LENGTH_LONG).show();

                            }


                            // Ends the chain here; checkAQHIAlerts is not called after a failed
                            // first check.
                            return task;
                        }
                        Alerts result = task.getResult();
                        CacheHelper.getInstance(getActivity().getApplicationContext()).mHeatAlerts = result;
                        checkAQHIAlerts();

                        return task;

                    }
                });

    }



    /**
     * Calls checkAlert with false and passes the activity as the context. The result is cached as
     * mAQHIAlerts only on success, but updateAlerts runs on every outcome. The banner therefore
     * reflects whatever both alert fields hold at that moment.
     */
    private void checkAQHIAlerts(){
        _commonService.checkAlert(_cancelToken, (MainActivity)getActivity(), false)
                .continueWith(new Continuation<Alerts, Object>() {
                    @Override
                    public Object then(Task<Alerts> task) throws Exception {

                        if (task.isCancelled())
                        {
                            updateAlerts();
                            return null;
                        }

                        if (task.isFaulted()) {
                            Exception error = task.getError();
                            if (error instanceof NoConnectionException) {
                                Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity(), "Server Error :  please try again later", Toast.LENGTH_LONG).show();

                            }




                        }else{
                        Alerts result = task.getResult();
                        CacheHelper.getInstance(getActivity().getApplicationContext()).mAQHIAlerts = result;

                        }
                        updateAlerts();
                        return task;
                    }
                });
    }


    /**
     * Worked cases: both alerts show both rows, with the heatAnd text plus a trailing space. Heat
     * alone shows the heat text. AQHI alone hides the heat row. Neither hides the whole banner.
     */
    private void updateAlerts(){
        boolean show = false;
    // Alerts switched off always hide the banner and leave the heat alerts button INVISIBLE,
    // whatever the alert fields hold.
    if(CacheHelper.getInstance(getActivity().getApplicationContext()).mAlertsOn) {
        _heatAlertsButton.setVisibility(View.VISIBLE);
        mAlertContainer.setVisibility(View.VISIBLE);
        if (CacheHelper.getInstance(getActivity().getApplicationContext()).checkIfShowAQHIAlert()) {
            this.mAlertAQHIContainer.setVisibility(View.VISIBLE);
            show =true;
        } else this.mAlertAQHIContainer.setVisibility(View.GONE);


        if (CacheHelper.getInstance(getActivity().getApplicationContext()).checkIfShowHeatAlert()) {
            this.mAlertTempContainer.setVisibility(View.VISIBLE);
            // show is true at this point only when the AQHI row is visible, which selects the
            // joining wording.
            if (show) {
                this.mHeatAlertText.setText(getResources().getString(R.string.heatAnd) + " ");
            } else {
               this.mHeatAlertText.setText(getResources().getString(R.string.heat));

            }
            show = true;
        } else {
            this.mAlertTempContainer.setVisibility(View.GONE);

        }
        // The container was made visible above; this final check hides it again when no row is
        // showing.
        if (!show){
            this.mAlertContainer.setVisibility(View.GONE);
        }else this.mAlertContainer.setVisibility(View.VISIBLE);
        }else {
        _heatAlertsButton.setVisibility(View.INVISIBLE);
        mAlertContainer.setVisibility(View.GONE);
    }

    }
	//region AQHI

	private void getAQHIData() {
		// A null or empty cached list of AQHI regions triggers a download first; otherwise the
		// data request uses the cached list directly.
		if (CacheHelper.getInstance(getActivity().getApplicationContext()).getAQHIRegions() == null || CacheHelper.getInstance(getActivity().getApplicationContext()).getAQHIRegions().isEmpty()) {
			fetchAQHIAvailableRegions();
		}
		else {
			fetchAQHIData();
		}
	}

	private void fetchAQHIAvailableRegions()
	{

		_airQualityService.getAvailableAQHIRegions(_cancelToken, App.getAppContext()).continueWith(
			new Continuation<ArrayList<Region>, Object>() {
				@Override
				public Object then(Task<ArrayList<Region>> task) throws Exception {
					if (task.isCancelled()) {
                        mSwipeRefreshLayout.setRefreshing(false);
						return null;
					}

					if (task.isFaulted()) {
                        mSwipeRefreshLayout.setRefreshing(false);
						Exception error = task.getError();
						if (error instanceof NoConnectionException) {
							Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getActivity(), "Server Error :  please try again later(AQHI)", Toast.LENGTH_LONG).show();
						}
						return task;
					}

					// Kept in the field and saved to the cache. fetchAQHIData then reads the list
					// back from the cache, not from this field.
					_availableAQHIRegions = task.getResult();
					CacheHelper.getInstance(getActivity().getApplicationContext()).saveAQHIRegions(_availableAQHIRegions);
					fetchAQHIData();
					return task;
				}
			}
		);
	}

	private void fetchAQHIData()
	{
		// Without a previous region there is nothing to match against, so the load ends with the
		// spinner stopped.
		Region previousRegion = CacheHelper.getInstance(getActivity().getApplicationContext()).getPreviousRegion();
		if(previousRegion == null){
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }
        // findClosestRegion matches the previous region to an entry of the cached AQHI list. That
        // entry's code is the one sent to getAQHIData, and a null match ends the load.
        final Region closestRegion = CacheHelper.getInstance(getActivity().getApplicationContext()).findClosestRegion(previousRegion, CacheHelper.getInstance(getActivity().getApplicationContext()).getAQHIRegions());
		if (closestRegion == null) {
            mSwipeRefreshLayout.setRefreshing(false);
			return;
		}
		_airQualityService.getAQHIData(closestRegion.getCode(), _cancelToken, App.getAppContext()).continueWith(
			new Continuation<AQHIData, Object>() {
				@Override
				public Object then(Task<AQHIData> task) throws Exception {
                    // The spinner stops on every outcome, including cancellation.
                    mSwipeRefreshLayout.setRefreshing(false);
					if (task.isCancelled()) {
						return null;
					}

					if (task.isFaulted()) {
						Exception error = task.getError();
						if (error instanceof NoConnectionException) {
							Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getActivity(), "Server Error :  please try again later(AQHI)", Toast.LENGTH_LONG).show();
						}
						return task;
					}
					AQHIData aqhiData = task.getResult();
                    // Cached before drawing, so onResume and the GENERAL share text can read the
                    // same value later.
                    CacheHelper.getInstance(getActivity().getApplicationContext()).mAQHIData = aqhiData;
					updateAQHIBox(aqhiData);

                    // The matched region is passed to generateAQHIClosestRegion only after the
                    // data has been cached and drawn.
                    CacheHelper.getInstance(getActivity().getApplicationContext()).generateAQHIClosestRegion(closestRegion);
					return task;
				}
			}
		);
	}

	/**
	 * The rounded observation picks the icon and the risk text: up to 3 is low, 4 to 6 moderate, 7
	 * to 10 high, and above 10 very high. Math.round rounds halves up, so 6.5 becomes 7 and shows
	 * high, while 6.4 becomes 6 and shows moderate.
	 */
	private void updateAQHIBox(AQHIData aqhiData) {
		int observation = Math.round(aqhiData.getObservation());
		_aqhiObservationLabel.setText("" + observation);
        mAQHIIcon.setImageDrawable(getResources().getDrawable(observation <= 3 ? R.drawable.aqhi_low :
                (observation < 7 ? R.drawable.aqhi_moderate : (observation <=10 ? R.drawable.aqhi_high : R.drawable.aqhi_veryhigh))));
        mRiskLabel.setText(observation <= 3 ? "Low \nRisk" : (observation < 7 ? "Moderate\nRisk" : (observation <=10 ? "High \nRisk" : "Very \nHigh")));
	}

	//endregion

	//region Weather

	private void getWeatherData() {
		// Same pattern as getAQHIData: an empty or missing cached weather region list is
		// downloaded before any weather request.
		if (CacheHelper.getInstance(getActivity().getApplicationContext()).getWeatherRegions() == null || CacheHelper.getInstance(getActivity().getApplicationContext()).getWeatherRegions().isEmpty()) {
			fetchWeatherRegions();
		}
		else {
			fetchWeatherData();
		}

	}


	private void fetchWeatherRegions()
	{
		_weatherService.getAvailableWeatherRegions(_cancelToken, App.getAppContext()).continueWith(
			new Continuation<ArrayList<Region>, Object>() {
				@Override
				public Object then(Task<ArrayList<Region>> task) throws Exception {
					if (task.isCancelled()) {
                        mSwipeRefreshLayout.setRefreshing(false);
						return null;
					}

					if (task.isFaulted()) {
                        mSwipeRefreshLayout.setRefreshing(false);
						Exception error = task.getError();
						if (error instanceof NoConnectionException) {
							Toast.makeText(getActivity().getApplicationContext(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getActivity(), "Server Error :  please try again later. (T)", Toast.LENGTH_LONG).show();
						}
						return task;
					}

					ArrayList<Region> availableRegions = task.getResult();
                    // Saved to the cache before fetchWeatherData, which reads the list back from
                    // there.
                    CacheHelper.getInstance(getActivity().getApplicationContext()).saveWeatherRegions(availableRegions);
					fetchWeatherData();
					return task;
				}
			}
		);
	}

	private void fetchWeatherData()
	{
        // Without a previous region, the weather load ends here with the spinner stopped.
        Region previousRegion = CacheHelper.getInstance(getActivity().getApplicationContext()).getPreviousRegion();
        if(previousRegion == null){
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        // Here we set the location to be the closest available location
        final Region closestRegion = CacheHelper.getInstance(getActivity().getApplicationContext()).findClosestRegion(previousRegion, CacheHelper.getInstance(getActivity().getApplicationContext()).getWeatherRegions());
        if(closestRegion == null) {
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }
		// Final so both continuation paths can pass it to fetchWeatherForecast.
		final String regionCode =closestRegion.getCode();
		_weatherService.getWeatherData(regionCode, _cancelToken, App.getAppContext()).continueWith(
				new Continuation<WeatherData, Object>() {
					@Override
					public Object then(Task<WeatherData> task) throws Exception {
                        mSwipeRefreshLayout.setRefreshing(false);
						if (!task.isCancelled()) {
							// A non-null error is the failure check here. The forecast is still
							// requested for the same region, so the high and low can update even
							// when the current reading fails.
							if (task.getError() != null) {
								Exception error = task.getError();
								if (error instanceof NoConnectionException) {
									Toast.makeText(getActivity().getApplicationContext(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();

								} else {
									Toast.makeText(getActivity().getApplicationContext(), "Server Error :  please try again later. (T)", Toast.LENGTH_LONG).show();
								}
                                fetchWeatherForecast(regionCode);
							} else {

								_weatherData = task.getResult();
                                // Stored in both the field and the cache; the cache copy feeds the
                                // GENERAL share text.
                                CacheHelper.getInstance(getActivity().getApplicationContext()).mWeatherData = _weatherData;
                                CacheHelper.getInstance(getActivity().getApplicationContext()).generateWeatherClosestRegion(closestRegion);

								_errorView.setVisibility(View.GONE);

								_temperatureLabel.setText(CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperature(_weatherData.getTemperature()));
                                mTemperatureUnit.setText(CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperatureUnit());
                                // Only two-character codes map to a drawable named icon_ plus the
                                // code; for example, 07 becomes icon_07. getIdentifier returns 0
                                // when no such drawable exists, getDrawable then throws, and the
                                // catch clears the icon.
                                if(_weatherData.iconCode != null && _weatherData.iconCode.length() ==2)
                                {
                                int resID = getResources().getIdentifier("icon_"+_weatherData.iconCode , "drawable", getActivity().getApplicationContext().getPackageName());
                                    try {
                                        Drawable icon =getResources().getDrawable(resID);
                                        if(icon != null){
                                            mDashboardIcon.setImageDrawable(icon);
                                        }

                                    } catch (Exception e) {
                                        mDashboardIcon.setImageDrawable(null);

                                    }
                                }
                                // The forecast is requested after _weatherData is set, because
                                // updateLowHigh compares dates against it.
                                fetchWeatherForecast(regionCode);
							}
						}
                        // hydrateTip runs after every outcome, cancellation included. After a
                        // failure it uses the last stored _weatherData, or MODERATE when there is
                        // none.
                        hydrateTip();
						return task;
					}
				}
		);
	}

	private void fetchWeatherForecast(String regionCode)
	{
        _weatherService.getWeatherDataForecast(regionCode, _cancelToken, App.getAppContext()).continueWith(
                new Continuation<ArrayList<WeatherForecastPart>, Object>() {
                    @Override
                    public Object then(Task<ArrayList<WeatherForecastPart>> task) throws Exception {
                        // The spinner stops again here; a second stop after fetchWeatherData's has
                        // no extra effect.
                        mSwipeRefreshLayout.setRefreshing(false);
                        if (!task.isCancelled()) {
                            if (task.getError() != null) {
                                Exception error = task.getError();
                                if (error instanceof NoConnectionException) {
                                    Toast.makeText(getActivity().getApplicationContext(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();

                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(), "Server Error :  please try again later. (F)", Toast.LENGTH_LONG).show();
                                }
                                return task;
                            }
                            ArrayList<WeatherForecastPart> forecastParts = task.getResult();
                            // The forecast is cached as mForecastParts before the high and low
                            // labels are updated.
                            CacheHelper.getInstance(getActivity().getApplicationContext()).mForecastParts = forecastParts;
                            updateLowHigh(forecastParts);
                        }
                        return task;
                    }
                }
        );
	}

    private void updateLowHigh (ArrayList<WeatherForecastPart> parts){
        // Fewer than two parts leaves the high, the low and their labels unchanged.
        if(parts == null || parts.size() <2) return;
        // The first period's name is lowercased before the check, so any casing of night matches.
        // For example, a Tonight period clears the high and takes the low from part 0; part 1 is
        // not read.
        if(parts.get(0).periodName.toLowerCase().contains("night")){
            this.mTempHighData = null;
            this.mTempLowData = parts.get(0).temperature;
        }else{
            // A daytime first period counts only if it falls on the same date as the current
            // observation in _weatherData. In that case part 0 gives the high and part 1 gives the
            // low. Otherwise, or with no observation loaded, both are cleared.
            if(this._weatherData != null && TimeHelper.isSameDate(this._weatherData.timestamp, parts.get(0).timestamp)){
                this.mTempHighData = parts.get(0).temperature;
                this.mTempLowData = parts.get(1).temperature;

            }else{

                this.mTempHighData = null;
                this.mTempLowData = null;
            }
        }

        // A cleared value is passed to getDisplayTemperature as null; the fields keep these values
        // for onResume.
        this._tempHigh.setText(CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperature(mTempHighData));
        this._tempLow.setText(CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperature(mTempLowData));

    }

//endregion

    // ViewPager whose height follows its tallest page
    public class WrapContentHeightViewPager extends ViewPager {
        public WrapContentHeightViewPager(Context context) {
            super(context);
        }

        public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The first super call lets ViewPager populate its current pages, so the loop below
            // sees them as children.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // The width spec is reduced by twice the side padding. Subtracting pixels from a
                // MeasureSpec int lowers its size and keeps its mode bits; for example, an EXACTLY
                // 1080 spec with 32 px padding becomes EXACTLY 1016. The height is UNSPECIFIED, so
                // each tip reports its natural height.
                child.measure(widthMeasureSpec - getResources().getDimensionPixelOffset(R.dimen.tip_pager_padding) * 2,
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int h = child.getMeasuredHeight();
                if (h > height) {
                    height = h;
                }
            }
            // The pager's height is fixed to the tallest page; for example, pages of 120 and 180
            // px give 180, and no children give 0.
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        }
    }

    class TipAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Zero pages until hydrateTip fills mTipList; after that, always five.
            return mTipList != null ? mTipList.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A page matches when it is the same view object that instantiateItem returned for it.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Inflated with the pager as parent for its layout params but not attached; addView
            // below attaches it.
            View tipLayout = getActivity().getLayoutInflater().inflate(R.layout.dashboard_tip, view, false);
            TextView tipLabel = (TextView) tipLayout.findViewById(R.id.tipLabel);
            // The content is parsed as HTML after a bold prefix, so any markup in a tip's text is
            // rendered rather than shown literally.
            tipLabel.setText(Html.fromHtml("<b>Tips : </b>" + mTipList.get(position).getContent()));
            ((ViewPager) view).addView(tipLayout, 0);
            return tipLayout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }
    }
}
