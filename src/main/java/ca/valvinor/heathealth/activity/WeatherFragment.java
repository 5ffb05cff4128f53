/*
 * Shows the current temperature, today's high and low, an AQHI level with a risk label, heat
 * alerts and a swipeable forecast strip, and lets the user refresh and share them. onCreateView
 * first draws whatever the CacheHelper singleton already holds. A posted refresh then fetches the
 * region list if needed, then the closest region's weather, then its forecast, with a heat-alert
 * check started alongside; each step writes its result back to the cache before updating views.
 * Every request except the GPS region lookup passes one CancellationToken that onStop cancels, and
 * each callback skips its result when the task was cancelled. ForecastAdapter renders
 * mForecastParts as narrow cards inside ForecastViewPager, which sizes its height to the tallest
 * card.
 */
package ca.valvinor.heathealth.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import ca.valvinor.heathealth.domain.Temperature;
import ca.valvinor.heathealth.domain.WeatherData;
import ca.valvinor.heathealth.domain.WeatherForecastPart;
import ca.valvinor.heathealth.infrastructure.CancellationToken;
import ca.valvinor.heathealth.infrastructure.NoConnectionException;
import ca.valvinor.heathealth.services.CommonService;
import ca.valvinor.heathealth.services.LocationChangeListener;
import ca.valvinor.heathealth.services.ServiceLocator;
import ca.valvinor.heathealth.services.WeatherService;

import java.util.ArrayList;
import java.util.Date;

/**
 * Implements LocationChangeListener so the host can call onLocationChanged, which re-resolves the
 * region and starts refreshData.
 */
public class WeatherFragment extends AppFragment implements LocationChangeListener {

    private WeatherService _weatherService;
    private CommonService _commonService;
    /**
     * One token for the weather, forecast, region-list, alert and share-text requests; onStop
     * cancels it.
     */
    private CancellationToken _cancelToken = new CancellationToken();
    /**
     * Current observation; starts from the cache in onCreateView and is replaced when
     * getWeatherData succeeds. While null, updateWeatherBox leaves the weather box unchanged.
     */
    private WeatherData _weatherData;
    private ArrayList<Region> _availableRegions;
    private TextView _currentTemperatureLabel;
    private TextView _currentTemperatureUnit;
    private TextView _currentAqhiObservationLabel;
    private TextView _todayHighLabel;
    private TextView _todayLowLabel;
    private ImageView mWeatherIcon;
    private View mAlertContainer;
    private View _shareButton;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ForecastAdapter mAdapter;
    private ForecastViewPager mForecastPager;
    /**
     * Minimum card count: getCount never reports fewer, initForecastData fills this many blanks,
     * and updateLowHigh needs more than this many parts before it sets the labels.
     */
    private final static int TOTAL_PAGE_ON_SCREEN = 4;
    /**
     * Horizontal distance in pixels, in raw screen coordinates, that a drag must exceed before
     * pull-to-refresh is turned off.
     */
    private final static int DRAG_THRESHOLD = 50;

    /**
     * Forecast periods in display order, index 0 being the earliest; after a fetch or a cache hit
     * this is the same list object held by CacheHelper.mForecastParts.
     */
    private ArrayList<WeatherForecastPart> mForecastParts;

    /**
     * Today's low and high as chosen by updateLowHigh; either may be null, and onResume redraws
     * both through getDisplayTemperature.
     */
    private Temperature mTempLowData;
    private Temperature mTempHighData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Services are resolved on each view creation, before any refresh below can use them.
        _weatherService = ServiceLocator.resolveWeatherService();
        _commonService = ServiceLocator.resolveCommonService();
        View returnView = inflater.inflate(R.layout.weather_screen, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) returnView.findViewById(R.id.refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        mSwipeRefreshLayout.setColorScheme(android.R.color.holo_green_dark, android.R.color.holo_red_dark, android.R.color.holo_blue_dark, android.R.color.holo_orange_light);
        // Posting defers the first refresh until the layout is attached, so the spinner set here
        // is visible; one refresh starts per view creation.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                refreshData();
            }
        });

        mAlertContainer = returnView.findViewById(R.id.alerts_container);
        mAlertContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertPopUpFragment details = new AlertPopUpFragment();
                String tag = AlertPopUpFragment.class.getSimpleName();
                details.show(getFragmentManager(), tag);
            }
        });

        ImageView mIcon = (ImageView) returnView.findViewById(R.id.aqhi_icon);

        _currentTemperatureLabel = (TextView) returnView.findViewById(R.id.currentTemperatureLabel);
        _currentTemperatureUnit = (TextView) returnView.findViewById(R.id.currentTemperatureUnit);
        _todayLowLabel = (TextView) returnView.findViewById(R.id.currentLowLabel);
        _todayHighLabel = (TextView) returnView.findViewById(R.id.currentHighLabel);
        mWeatherIcon = (ImageView) returnView.findViewById(R.id.weather_icon);
        _currentAqhiObservationLabel = (TextView) returnView.findViewById(R.id.currentAqhiObservationLabel);
        TextView mRiskLabel = (TextView) returnView.findViewById(R.id.riskLabel);
        // AQHI comes only from the cache; this fragment never fetches it, so the box reflects the
        // last value stored elsewhere.
        AQHIData mAqhiData = CacheHelper.getInstance(getActivity().getApplicationContext()).mAQHIData;
        // -1 marks no data; a rounded observation of 0 or less also fails the check below, leaving
        // the layout's default label and icon.
        int aqhiLevel = -1;
        if (mAqhiData != null) {
            aqhiLevel = Math.round(mAqhiData.getObservation());
        }
        if (aqhiLevel > 0) {
            _currentAqhiObservationLabel.setText("" + aqhiLevel);
            String aqhiLevelStr = "Low \nRisk";
            // Bands: 1–3 low, 4–6 moderate, 7–10 high, above 10 very high. An observation of 6.5
            // rounds to 7 and lands in the high band.
            if (aqhiLevel <= 3) {
                aqhiLevelStr = "Low \nRisk";
            } else if (aqhiLevel < 7) {
                aqhiLevelStr = "Moderate\nRisk";
            } else if (aqhiLevel <= 10) {
                aqhiLevelStr = "High \nRisk";
            } else {
                aqhiLevelStr = "Very \nHigh";
            }
            mRiskLabel.setText(aqhiLevelStr);
            Drawable aqhi_drawable = getResources().getDrawable(R.drawable.aqhi_low);
            // Same bands as the label above, so icon and text always agree.
            if (aqhiLevel <= 3) {
                aqhi_drawable = getResources().getDrawable(R.drawable.aqhi_low);
            } else if (aqhiLevel < 7) {
                aqhi_drawable = getResources().getDrawable(R.drawable.aqhi_moderate);
            } else if (aqhiLevel <= 10) {
                aqhi_drawable = getResources().getDrawable(R.drawable.aqhi_high);
            } else {
                aqhi_drawable = getResources().getDrawable(R.drawable.aqhi_veryhigh);
            }
            mIcon.setImageDrawable(aqhi_drawable);
        }

        LinearLayout mContainer = (LinearLayout) returnView.findViewById(R.id.forecastPagerContainer);
        // The pager is built in code and added to the container rather than inflated, so the
        // layout holds only an empty LinearLayout for it.
        mForecastPager = new ForecastViewPager(getActivity().getApplicationContext());
        mContainer.addView(mForecastPager);
        mForecastPager.setPageMargin(10);
        mAdapter = new ForecastAdapter();
        mForecastPager.setAdapter(mAdapter);
        // Must follow setAdapter, because initForecastData calls notifyDataSetChanged on mAdapter.
        initForecastData();
        // Share Button hook up
        _shareButton = returnView.findViewById(R.id.sharesButton);
        _shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show progress spinner
                mSwipeRefreshLayout.setRefreshing(true);
                // GENERAL is the default share text. TEMP is used when a heat alert is currently
                // shown.
                int selectType = Constants.GENERAL;
                if (CacheHelper.getInstance(getActivity().getApplicationContext()).checkIfShowHeatAlert()) {
                    selectType = Constants.TEMP;
                }
                // A final copy is needed for the anonymous Continuation to read the choice.
                final int finalSelectType = selectType;
                _commonService.getShareText(_cancelToken, App.getAppContext(), selectType)
                        .continueWith(new Continuation<String, Object>() {
                            @Override
                            public Object then(Task<String> shareTextTask) throws Exception {
                                // The spinner is stopped first so it ends whatever the outcome,
                                // including cancellation.
                                mSwipeRefreshLayout.setRefreshing(false);
                                // A cancelled task, for example one cancelled by onStop, shows
                                // nothing at all.
                                if (!shareTextTask.isCancelled()) {
                                    if (shareTextTask.isFaulted()) {
                                        Exception e = shareTextTask.getError();
                                        if (e instanceof NoConnectionException) {
                                            Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getActivity(), "Server Error :  please try again later", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        String shareText = shareTextTask.getResult();
                                        if (shareText == null) {
                                            Toast.makeText(getActivity(), "Server Error :  please try again later", Toast.LENGTH_LONG).show();
                                        } else {
                                            // GENERAL text carries placeholders for the current values
                                            if (Constants.GENERAL == finalSelectType) {
                                                WeatherData mWeatherData = CacheHelper.getInstance(getActivity().getApplicationContext()).mWeatherData;
                                                AQHIData mAQHIData = CacheHelper.getInstance(getActivity().getApplicationContext()).mAQHIData;
                                                // A missing observation is passed on as a null
                                                // temperature, so the placeholder gets whatever
                                                // getDisplayTemperature returns for null, followed
                                                // by the unit.
                                                shareText = shareText.replace("<tempValue>", CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperature(mWeatherData == null ? null : mWeatherData.getTemperature()) + CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperatureUnit());
                                                // The AQHI placeholder uses the same rounding as the
                                                // label in onCreateView, or "-" when no AQHI data is
                                                // cached.
                                                shareText = shareText.replace("<aqhiValue>", mAQHIData == null ? "-" : "" + Math.round(mAQHIData.getObservation()));
                                            }
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            sendIntent.setType("text/plain");
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                            // The chooser lets the user pick the receiving app for
                                            // the plain-text share.
                                            startActivity(Intent.createChooser(sendIntent, "Weather Active"));
                                        }
                                    }
                                }

                                return null;
                            }
                        });
            }
        });

        // Turns off pull-to-refresh once a drag is more horizontal than vertical and past
        // DRAG_THRESHOLD. It turns it back on when the finger lifts or the gesture is cancelled.
        // Returning false leaves the pager to handle the touch itself.
        mForecastPager.setOnTouchListener(new View.OnTouchListener() {

            // Raw screen coordinates of the last ACTION_DOWN; they stay fixed even as the pager's
            // content scrolls under the finger.
            private int downX;
            private int downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = (int) event.getRawX();
                        downY = (int) event.getRawY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        int x = (int) event.getRawX();
                        int y = (int) event.getRawY();

                        // Example: down at (100, 200), move to (170, 220) gives dx 70 and dy 20;
                        // dx beats dy and exceeds 50, so refresh is disabled. A move back to (120,
                        // 230) gives dx 20 and re-enables it.
                        int dx = Math.abs(x - downX);
                        int dy = Math.abs(y - downY);

                        if (dx > dy && dx > DRAG_THRESHOLD) {
                            mSwipeRefreshLayout.setEnabled(false);
                        } else {
                            mSwipeRefreshLayout.setEnabled(true);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mSwipeRefreshLayout.setEnabled(true);
                        break;
                }
                return false;
            }
        });

        mForecastPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // keeps the refresh layout from taking over the horizontal swipe
                mSwipeRefreshLayout.requestDisallowInterceptTouchEvent(true);
            }
        });
        // Cached data is drawn right away so the screen is filled before the posted refresh
        // returns.
        _weatherData = CacheHelper.getInstance(getActivity().getApplicationContext()).mWeatherData;
        updateWeatherBox();
        // With fewer than five cached parts, including the four blanks from initForecastData, this
        // leaves the low and high labels unchanged.
        updateLowHigh(mForecastParts);
        return returnView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // INVISIBLE rather than GONE keeps the button's space in the layout when sharing is off.
        if (CacheHelper.getInstance(getActivity().getApplicationContext()).mShareOn) {
            _shareButton.setVisibility(View.VISIBLE);
        } else {
            _shareButton.setVisibility(View.INVISIBLE);
        }
        if (_currentTemperatureLabel == null || _currentTemperatureUnit == null | _weatherData == null) {

        } else {
            // Redraws through CacheHelper's display formatting, so the labels follow whatever unit
            // it reports now, without a new fetch.
            _currentTemperatureLabel.setText(CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperature(_weatherData.getTemperature()));
            _currentTemperatureUnit.setText(CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperatureUnit());
            _todayHighLabel.setText(CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperature(mTempHighData));
            _todayLowLabel.setText(CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperature(mTempLowData));
        }
        // hook up the title
        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).showBackBar();
        ((MainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.temperature));
        ((MainActivity) getActivity()).showInfoBar();
        ((MainActivity) getActivity()).getInfoIcon().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The info dialog is handed its page URL through the arguments bundle under
                // Constants.CONTENT_URL.
                DialogFragment details = new InfoFragment();
                String tag = AQHIRiskInfoFragment.class.getSimpleName();
                Bundle bundle = new Bundle();
                bundle.putString(Constants.CONTENT_URL, Constants.WEATHER_INFO_URL);
                details.setArguments(bundle);
                details.show(getFragmentManager(), tag);
            }
        });
        // Because getItemPosition returns POSITION_NONE, this rebuilds every card and picks up the
        // current unit formatting.
        mAdapter.notifyDataSetChanged();
        updateAlerts();
        updateBottomBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Callbacks that run after this see a cancelled task and skip their UI work.
        if (_cancelToken != null) {
            _cancelToken.cancel();
        }
    }

    private void initForecastData() {
        // Prefers the cached list; when none is cached, four empty parts stand in so the strip
        // still shows placeholder cards.
        mForecastParts = CacheHelper.getInstance(getActivity().getApplicationContext()).mForecastParts;
        if (mForecastParts == null) {
            mForecastParts = new ArrayList<>();
            for (int i = 0; i < TOTAL_PAGE_ON_SCREEN; i++) {
                mForecastParts.add(new WeatherForecastPart());
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Try to get the regions from cache and fetch weather data if required.
     */
    private void refreshData() {
        mSwipeRefreshLayout.setRefreshing(true);
        // Without cached regions the closest region cannot be found, so the list is fetched first
        // and fetchAvailableRegions calls fetchData on success.
        if (CacheHelper.getInstance(getActivity().getApplicationContext()).getWeatherRegions() == null || CacheHelper.getInstance(getActivity().getApplicationContext()).getWeatherRegions().isEmpty()) {
            fetchAvailableRegions();
        } else {
            fetchData();
        }
    }

    private void fetchData() {
        // The previously chosen region is the reference point; without it the refresh ends here
        // with no request.
        final Region previousRegion = CacheHelper.getInstance(getActivity().getApplicationContext()).getPreviousRegion();
        // If we have not city
        if (previousRegion == null) {
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            // Matches the chosen region against the cached weather regions; no match also ends the
            // refresh.
            final Region closestRegion = CacheHelper.getInstance(getActivity().getApplicationContext()).findClosestRegion(previousRegion, CacheHelper.getInstance(getActivity().getApplicationContext()).getWeatherRegions());
            if (closestRegion == null) {
                mSwipeRefreshLayout.setRefreshing(false);
            } else {
                // The heat-alert check runs in parallel with the weather request and does not
                // touch the spinner.
                checkTempAlerts();
                _weatherService.getWeatherData(closestRegion.getCode(), _cancelToken, App.getAppContext()).continueWith(new Continuation<WeatherData, Object>() {
                    @Override
                    public Object then(Task<WeatherData> weatherDataTask) throws Exception {
                        // Stops the spinner once the current observation returns; the forecast
                        // callback stops it again when it returns.
                        mSwipeRefreshLayout.setRefreshing(false);
                        if (!weatherDataTask.isCancelled()) {
                            if (weatherDataTask.getError() != null) {
                                Exception e = weatherDataTask.getError();
                                if (e instanceof NoConnectionException) {
                                    Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getActivity(), "Server Error :  please try again later", Toast.LENGTH_LONG).show();
                                }
                                // The forecast is still requested after a failed observation, so
                                // the strip can update even when the current weather cannot.
                                fetchWeatherForecast(closestRegion.getCode());
                            } else {
                                _weatherData = weatherDataTask.getResult();
                                // Cached before drawing so other screens and the share text read
                                // the new value.
                                CacheHelper.getInstance(getActivity().getApplicationContext()).mWeatherData = _weatherData;
                                CacheHelper.getInstance(getActivity().getApplicationContext()).generateWeatherClosestRegion(closestRegion);
                                updateWeatherBox();
                                fetchWeatherForecast(closestRegion.getCode());
                            }
                        }
                        return weatherDataTask;
                    }
                });
            }
        }

    }

    /**
     * Draws the current temperature, unit and condition icon from _weatherData; a null observation
     * leaves the views unchanged.
     */
    private void updateWeatherBox() {
        if (_weatherData != null) {
            _currentTemperatureLabel.setText(CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperature(_weatherData.getTemperature()));
            _currentTemperatureUnit.setText(CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperatureUnit());
            // Only two-character codes are turned into a drawable name; code "05" looks up the
            // resource icon_05.
            if (_weatherData.iconCode != null && _weatherData.iconCode.length() == 2) {
                // getIdentifier returns 0 when no such drawable exists; getDrawable(0) then throws
                // and the catch clears the icon.
                final int resourceId = this.getResources().getIdentifier("icon_" + _weatherData.iconCode, "drawable",
                        getActivity().getApplicationContext().getPackageName());
                try {
                    Drawable drawable = getResources().getDrawable(resourceId);
                    if (drawable != null) {
                        mWeatherIcon.setImageDrawable(drawable);
                    }
                } catch (Exception e) {
                    mWeatherIcon.setImageDrawable(null);
                }
            }

        }

    }

    private void updateBottomBar() {

    }

    /**
     * Requests the forecast for the region code and, on success, replaces mForecastParts and the
     * cache entry, then redraws low/high and every card. On failure the previous list and cards
     * stay.
     */
    private void fetchWeatherForecast(String regionCode) {
        /*
         * Weather Forecast Request
         */
        _weatherService.getWeatherDataForecast(regionCode, _cancelToken, App.getAppContext()).continueWith(new Continuation<ArrayList<WeatherForecastPart>, Object>() {
            @Override
            public Object then(Task<ArrayList<WeatherForecastPart>> forecastTask) throws Exception {
                mSwipeRefreshLayout.setRefreshing(false);
                if (!forecastTask.isCancelled()) {
                    if (forecastTask.getError() != null) {
                        Exception e = forecastTask.getError();
                        if (e instanceof NoConnectionException) {
                            Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), "Server Error :  please try again later", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        mForecastParts = forecastTask.getResult();
                        CacheHelper.getInstance(getActivity().getApplicationContext()).mForecastParts = mForecastParts;
                        updateLowHigh(mForecastParts);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                return forecastTask;
            }
        });
    }

    /**
     * Needs at least five parts. If part 0 is a night period, only tonight's low is known. If part
     * 0 is a day period dated like the current observation, part 0 gives the high and part 1 the
     * following low. Otherwise both are cleared to null. With four or fewer parts the labels are
     * not touched.
     */
    private void updateLowHigh(ArrayList<WeatherForecastPart> forecastParts) {
        if (forecastParts != null && forecastParts.size() > TOTAL_PAGE_ON_SCREEN) {
            // Assumes periodName is non-null for the first part once more than four parts are
            // present.
            if (forecastParts.get(0).periodName.toLowerCase().contains("night")) {
                mTempHighData = null;
                mTempLowData = forecastParts.get(0).temperature;
            } else {
                if (_weatherData != null && TimeHelper.isSameDate(_weatherData.timestamp, forecastParts.get(0).timestamp)) {
                    mTempHighData = forecastParts.get(0).temperature;
                    mTempLowData = forecastParts.get(1).temperature;
                } else {
                    mTempHighData = null;
                    mTempLowData = null;
                }
            }
            _todayHighLabel.setText(CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperature(mTempHighData));
            _todayLowLabel.setText(CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperature(mTempLowData));
        }

    }

    /**
     * Fetches and caches the weather region list, then hands off to fetchData, which ends the
     * spinner on its own paths. A cancelled or failed request stops the spinner here.
     */
    private void fetchAvailableRegions() {
        _weatherService.getAvailableWeatherRegions(_cancelToken, App.getAppContext()).continueWith(new Continuation<ArrayList<Region>, Object>() {
            @Override
            public Object then(Task<ArrayList<Region>> availableRegionsTask) throws Exception {
                // The local is cleared so this callback returns null for a cancelled task.
                if (availableRegionsTask.isCancelled()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    availableRegionsTask = null;
                }
                // Catch an error
                else if (availableRegionsTask.isFaulted()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    Exception e = availableRegionsTask.getError();
                    if (e instanceof NoConnectionException) {
                        Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), "Server Error :  please try again later", Toast.LENGTH_LONG).show();
                    }
                }
                // OK
                else {
                    _availableRegions = availableRegionsTask.getResult();
                    CacheHelper.getInstance(getActivity().getApplicationContext()).saveWeatherRegions(_availableRegions);
                    fetchData();
                }
                return availableRegionsTask;
            }
        });
    }

    @Override
    public void onLocationChanged() {
        final Region previousRegion = CacheHelper.getInstance(getActivity().getApplicationContext()).getPreviousRegion();
        if (previousRegion == null || previousRegion.isCurrentLocation) {
            getGPSLocation(CacheHelper.getInstance(getActivity().getApplicationContext()).getRegions().regions);
        } else {
            ((MainActivity) getActivity()).setLocationLabel(previousRegion.getName());
            refreshData();
        }
    }

    /**
     * Asks CommonService for the region matching the device position, then reads back the saved
     * region from the cache. A failure shows a toast but still falls through to that read; if no
     * region is saved, a default is generated, and if that also yields none the label shows
     * noCity.
     */
    private void getGPSLocation(final ArrayList<Region> regionList) {
        // This lookup does not take _cancelToken, so onStop does not cancel it.
        _commonService.getRegion(regionList, App.getAppContext()).continueWith(new Continuation<Region, Void>() {

            @Override
            public Void then(Task<Region> task) throws Exception {
                if (task.isCancelled()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                } else {
                    if (task.isFaulted()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(getActivity(), "Cannot detect your location, please enable your location in the settings.", Toast.LENGTH_LONG).show();
                    }
                    Region previousRegion = CacheHelper.getInstance(getActivity().getApplicationContext()).getPreviousRegion();
                    if (previousRegion != null) {
                        ((MainActivity) getActivity()).setLocationLabel(previousRegion.getName());
                        refreshData();
                    } else {
                        CacheHelper.getInstance(getActivity().getApplicationContext()).generateDefaultLocation();
                        previousRegion = CacheHelper.getInstance(getActivity().getApplicationContext()).getPreviousRegion();
                        if (previousRegion == null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                            ((MainActivity) getActivity()).setLocationLabel(getResources().getString(R.string.noCity));
                        } else {
                            ((MainActivity) getActivity()).setLocationLabel(previousRegion.getName());
                            refreshData();
                        }
                    }

                }
                return null;
            }
        });
    }

    /**
     * The alert banner shows only when alerts are enabled and checkIfShowHeatAlert reports a
     * current heat alert; in every other case it is GONE.
     */
    private void updateAlerts() {
        if (CacheHelper.getInstance(getActivity().getApplicationContext()).mAlertsOn) {
            mAlertContainer.setVisibility(View.VISIBLE);
            if (CacheHelper.getInstance(getActivity().getApplicationContext()).checkIfShowHeatAlert()) {
                mAlertContainer.setVisibility(View.VISIBLE);
            } else {
                mAlertContainer.setVisibility(View.GONE);
            }
        } else {
            mAlertContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches alerts and stores them as CacheHelper.mHeatAlerts, then re-evaluates the banner with
     * updateAlerts. Failures only show a toast, so the banner keeps its previous state.
     */
    private void checkTempAlerts() {
        _commonService
                .checkAlert(_cancelToken, App.getAppContext(), true)
                .continueWith(new Continuation<Alerts, Object>() {
                    @Override
                    public Object then(Task<Alerts> alertTask) throws Exception {
                        if (alertTask.isCancelled()) {
                            alertTask = null;
                        } else if (alertTask.isFaulted()) {
                            Exception e = alertTask.getError();
                            if (e instanceof NoConnectionException) {
                                Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity(), "Server Error :  please try again later", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Alerts mAlert = alertTask.getResult();
                            CacheHelper.getInstance(getActivity().getApplicationContext()).mHeatAlerts = mAlert;
                            updateAlerts();
                        }
                        return alertTask;
                    }
                });
    }

    /**
     * Supplies one card per forecast part, padding with empty cards up to TOTAL_PAGE_ON_SCREEN.
     * Each card is built fresh in instantiateItem and is itself the key object the pager tracks.
     */
    class ForecastAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            if (null == mForecastParts) {
                return 0;
            }
            // An empty list still reports four cards, each drawn from an empty
            // WeatherForecastPart; only a null list reports zero.
            int size = mForecastParts.size();
            if (size < TOTAL_PAGE_ON_SCREEN) {
                size = TOTAL_PAGE_ON_SCREEN;
            }
            return size;
        }

        @Override
        public float getPageWidth(int position) {
            // Each card takes 23% of the pager width, so four cards (92%) plus page margins fit on
            // screen at once.
            return 0.23F;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every card as changed, so notifyDataSetChanged destroys and re-creates all
            // visible cards instead of reusing them.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Positions past the list, which exist when getCount pads it, get an empty part and
            // show the placeholder texts.
            WeatherForecastPart data = position < mForecastParts.size() ? mForecastParts.get(position) : new WeatherForecastPart();
            final View item = getActivity().getLayoutInflater().inflate(R.layout.weather_forcast_item, view, false);
            TextView tempLabel = (TextView) item.findViewById(R.id.forecastTempLabel);
            TextView mForecastDayLabel = (TextView) item.findViewById(R.id.forecastDayLabel);
            TextView mDateLabel = (TextView) item.findViewById(R.id.dateLabel);
            ImageView icon = (ImageView) item.findViewById(R.id.forcastDayIcon);
            tempLabel.setText(CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperature(data.temperature));
            if (data.periodName == null) {
                mForecastDayLabel.setText("- -");
            } else {
                mForecastDayLabel.setText(data.periodName);
            }

            if (data.iconCode != null && data.iconCode.length() == 2) {
                int resourceId = getResources().getIdentifier("icon_" + data.iconCode, "drawable",
                        getActivity().getApplicationContext().getPackageName());
                // A zero identifier skips getDrawable, and the icon keeps the layout's default
                // image.
                Drawable iconDrawable = resourceId == 0 ? null : getResources().getDrawable(resourceId);
                if (iconDrawable != null) {
                    icon.setImageDrawable(iconDrawable);
                }
            }
            if (data.timestamp != null) {
                // The offset passed to generateDate depends on whether the first period is a
                // night. With a night first, positions 0, 1, 2, 3 give offsets 0, 1, 1, 2; with a
                // day first dated today or earlier they give 0, 0, 1, 1; with a later day first
                // each is one more.
                Date releaseTime = TimeHelper.convertStringToMinuteTime(data.timestamp);
                // Reads part 0 even for padded positions; it exists whenever any part has a
                // timestamp, since placeholders have none.
                WeatherForecastPart data0 = mForecastParts.get(0);
                if (data0.periodName != null && data0.periodName.toLowerCase().contains("night")) {
                    mDateLabel.setText(TimeHelper.generateDate(releaseTime, (position + 1) / 2));
                } else if (TimeHelper.isLaterDate(data0.timestamp) <= 0) {// data0<=today
                    mDateLabel.setText(TimeHelper.generateDate(releaseTime, (position / 2)));
                } else {// data0>today
                    mDateLabel.setText(TimeHelper.generateDate(releaseTime, (position / 2) + 1));
                }
            } else {
                mDateLabel.setText("- / -");
            }

            // Night periods get the night background; every other period, including placeholders
            // with no name, gets the day background.
            if (data.periodName != null && data.periodName.toLowerCase().contains("night")) {
                item.setBackgroundResource(R.drawable.round_corner_blue_night);
            } else {
                item.setBackgroundResource(R.drawable.round_corner_blue_day);
            }

            ((ViewPager) view).addView(item, 0);
            return item;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }
    }

    /**
     * A ViewPager whose height follows its tallest child, and whose touch handling can be switched
     * off through setPagingEnabled.
     */
    public class ForecastViewPager extends ViewPager {

        private boolean enabled;

        public ForecastViewPager(Context context) {
            super(context);
            this.enabled = true;
        }

        public ForecastViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.enabled = true;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The first pass runs the pager's normal measuring with the given width before the
            // children are measured for height.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int maxHeight = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Each child gets the pager's width spec and an unspecified height, so it reports
                // its natural height.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                int h = child.getMeasuredHeight();
                if (h > maxHeight) {
                    maxHeight = h;
                }
            }

            // Example: cards measuring 180, 210 and 195 pixels fix the pager at exactly 210.
            // Without this, the pager would take whatever height its parent's spec gives it.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // While disabled, touches are neither consumed nor intercepted, so they pass to the
            // views around the pager.
            return this.enabled ? super.onTouchEvent(event) : false;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return this.enabled ? super.onInterceptTouchEvent(event) : false;
        }

        public void setPagingEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
