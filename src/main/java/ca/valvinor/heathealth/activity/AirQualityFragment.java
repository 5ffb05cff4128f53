/*
 * Shows the air quality health index screen: on creation it wires the buttons and posts a first
 * load, and each refresh obtains a region list, finds the cached region closest to the previous
 * one and requests its AQHI data. A successful result fills the gauge, the risk summary, the
 * general or at-risk advice panel and the forecast rows. An alert check runs beside each data
 * request, and its result decides whether the alert banner shows. A shared CacheHelper singleton
 * holds the previous region, region list, AQHI data, alerts and the share and alert switches.
 * Every request uses _cancelToken, which onStop cancels.
 */
package ca.valvinor.heathealth.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import ca.valvinor.heathealth.App;
import ca.valvinor.heathealth.CacheHelper;
import ca.valvinor.heathealth.Constants;
import ca.valvinor.heathealth.R;
import ca.valvinor.heathealth.domain.AQHIData;
import ca.valvinor.heathealth.domain.AQHIForecastPart;
import ca.valvinor.heathealth.domain.Alerts;
import ca.valvinor.heathealth.domain.Region;
import ca.valvinor.heathealth.domain.WeatherData;
import ca.valvinor.heathealth.infrastructure.CancellationToken;
import ca.valvinor.heathealth.infrastructure.NoConnectionException;
import ca.valvinor.heathealth.services.AirQualityService;
import ca.valvinor.heathealth.services.CommonService;
import ca.valvinor.heathealth.services.LocationChangeListener;
import ca.valvinor.heathealth.services.ServiceLocator;
import ca.valvinor.heathealth.views.AQHIGaugeView;
import ca.valvinor.heathealth.views.RegionPicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Receives onLocationChanged as a LocationChangeListener. It uses the chosen region directly, or
 * falls back to a GPS lookup and then a default location before refreshing.
 */
public class AirQualityFragment extends AppFragment implements LocationChangeListener {
    private ArrayList<Region> _availableRegions;
    private View _shareButton;
    private Region _overriddenRegion;
    private Timer _aqhiLevelFlipTimer;
    private AQHIData _aqhiData;
    private AQHIGaugeView _aqhiGaugeView;
    private TextView _aqhiLevelSummaryLabel;
    private Button _showRiskInfoButton;
    private CommonService _commonService;
    /**
     * Passed to every request started here, so a single cancel in onStop sends all pending
     * continuations down their cancelled branch.
     */
    private CancellationToken _cancelToken = new CancellationToken();
    /**
     * Number of steps in the forecast row's indicator track. Levels above this are placed at the
     * last step.
     */
    private static final int NumAQHILevels = 10;
    private AirQualityService _airQualityService;
    private LayoutInflater _inflater;
    private ImageButton _showAQHIInfoButton;
    private LinearLayout _aqhiLevelSummaryContainer;
    private RegionPicker _regionPicker;
    private TextView _aqhiLevelDescriptionLabel;
    private View mAlertContainer;
    private Switch _populationTypeSwitch;
    private LinearLayout mForecastContainer;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Button mPopulationTypeGeneral;
    private Button mPopulationTypeRisk;
    /**
     * Chooses which advice panel fetchData redraws after new data arrives. It starts true, so the
     * general panel shows first.
     */
    private boolean mIsGeneral = true;
    /**
     * Last rounded observation. It stays at 0 until data arrives, so both panels show the low
     * background and the "- -" text before the first load.
     */
    private int mPreviousValue;
    private ImageView mBgAqhi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        _commonService = ServiceLocator.resolveCommonService();
        _airQualityService = ServiceLocator.resolveAirQualityService();
        _inflater = inflater;
        // Inflated without attaching, because the fragment manager adds the returned root to the
        // container itself.
        View rootView = inflater.inflate(R.layout.air_quality_screen, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        // A pull-to-refresh gesture runs the same path as the first load.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        mSwipeRefreshLayout.setColorScheme(android.R.color.holo_green_dark,
                android.R.color.holo_red_dark,
                android.R.color.holo_blue_dark,
                android.R.color.holo_orange_light);
        // Posting delays the first load until the message loop runs it after the view is attached.
        // The spinner is then turned on where it can be shown. refreshData sets it again, which
        // does no harm.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                refreshData();
            }
        });
        // Tapping the alert banner opens the alert details as a dialog. Whether the banner is
        // visible is decided by updateAlerts.
        mAlertContainer = rootView.findViewById(R.id.alerts_container);
        mAlertContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertPopUpFragment alertPopUpFragment = new AlertPopUpFragment();
                String fragmentTag = AlertPopUpFragment.class.getSimpleName();
                alertPopUpFragment.show(getFragmentManager(), fragmentTag);
            }
        });

        _aqhiGaugeView = (AQHIGaugeView) rootView.findViewById(R.id.aqhiGaugeView);
        _aqhiLevelSummaryLabel = (TextView) rootView.findViewById(R.id.aqhiLevelSummaryLabel);
        mPopulationTypeGeneral = (Button) rootView.findViewById(R.id.populationTypeGeneral);
        mPopulationTypeRisk = (Button) rootView.findViewById(R.id.populationTypeRisk);
        mBgAqhi = (ImageView) rootView.findViewById(R.id.bgAqhi);
        _aqhiLevelDescriptionLabel = (TextView) rootView.findViewById(R.id.aqhiLevelDescriptionLabel);
        _showRiskInfoButton = (Button) rootView.findViewById(R.id.showRiskInfoButton);

        _showAQHIInfoButton = (ImageButton) rootView.findViewById(R.id.showAQHIInfoButton);
        mForecastContainer = (LinearLayout) rootView.findViewById(R.id.forecastContainer);
        // INVISIBLE rather than GONE, so the container keeps its space until buildList fills it
        // and shows it.
        mForecastContainer.setVisibility(View.INVISIBLE);
        _shareButton = rootView.findViewById(R.id.sharesButton);

        _shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner marks the share text request. The continuation turns it off first,
                // whatever the outcome.
                mSwipeRefreshLayout.setRefreshing(true);
                // The AQHI text is requested while an AQHI alert should show, and the general text
                // otherwise. Only the general text has its placeholders filled in below.
                final int type = CacheHelper.getInstance(getActivity().getApplicationContext()).checkIfShowAQHIAlert() ? Constants.AQHI : Constants.GENERAL;
                // The share text is fetched on every tap rather than cached. The result then goes
                // through the same cancelled, faulted and success branches as the other requests.
                _commonService.getShareText(_cancelToken, App.getAppContext(), type).continueWith(new Continuation<String, Object>() {
                    @Override
                    public Object then(Task<String> task) throws Exception {
                        mSwipeRefreshLayout.setRefreshing(false);
                        // Nothing else to do here, because the spinner was already cleared above.
                        if (task.isCancelled()) {
                            // cancelled in onStop
                        } else if (task.isFaulted()) {
                            Exception error = task.getError();
                            if (error instanceof NoConnectionException) {
                                Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity(), "Server Error :  please try again later", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String shareBody = task.getResult();
                            // A successful task with no text is reported the same way as a server
                            // fault.
                            if (shareBody == null) {
                                Toast.makeText(getActivity(), "Server Error :  please try again later", Toast.LENGTH_LONG).show();
                            } else {
                                // Fills the temperature and rounded AQHI placeholders from the
                                // cached readings. A reading not loaded yet shows as a dash.
                                if (type == Constants.GENERAL) {
                                    WeatherData weatherData = CacheHelper.getInstance(getActivity().getApplicationContext()).mWeatherData;
                                    AQHIData aqhiData = CacheHelper.getInstance(getActivity().getApplicationContext()).mAQHIData;
                                    shareBody = shareBody.replace("<tempValue>", CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperature(weatherData == null ? null : weatherData.getTemperature()) + CacheHelper.getInstance(getActivity().getApplicationContext()).getDisplayTemperatureUnit());
                                    // Math.round on the float observation rounds half up, so 4.5
                                    // shares as 5 and 4.49 shares as 4.
                                    shareBody = shareBody.replace("<aqhiValue>", aqhiData == null ? "-" : Math.round(aqhiData.getObservation()) + "");
                                }

                                // Plain-text ACTION_SEND wrapped in a chooser, so the user picks
                                // the target app each time.
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                startActivity(Intent.createChooser(sharingIntent, "Weather Active"));
                            }
                        }
                        return null;
                    }
                });
            }
        });


        // Shows the AQHI risk explanation as a dialog, tagged with its class name.
        _showRiskInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AQHIRiskInfoFragment aqhiRiskInfoFragment = new AQHIRiskInfoFragment();
                String fragmentTag = AQHIRiskInfoFragment.class.getSimpleName();
                aqhiRiskInfoFragment.show(getFragmentManager(), fragmentTag);
            }
        });

        _showAQHIInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The info icon's listener, set in onResume, shows InfoFragment with the AQHI page.
                ((MainActivity) getActivity()).getInfoIcon().performClick();
            }
        });

        // The two population buttons switch the advice panel between general and at-risk modes,
        // without a network call.
        mPopulationTypeGeneral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateTypeGeneral();
            }
        });

        mPopulationTypeRisk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateTypeRisk();
            }
        });


        return rootView;
    }

    /**
     * Cancelling before super.onStop makes any request still in flight end in its cancelled
     * branch. Most of those branches only clear the spinner.
     */
    @Override
    public void onStop() {
        if (_cancelToken != null) {
            _cancelToken.cancel();
        }

        super.onStop();
    }

    /**
     * The share button, the action bar state and the info icon's listener are reset on every
     * resume. A change to the share switch elsewhere is therefore picked up when the screen
     * returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (CacheHelper.getInstance(getActivity().getApplicationContext()).mShareOn) {
            _shareButton.setVisibility(View.VISIBLE);
        } else {
            _shareButton.setVisibility(View.GONE);
        }
        ((MainActivity) getActivity()).displayBottomBar(true);
        ((MainActivity) getActivity()).showActionBar();
        ((MainActivity) getActivity()).showBackBar();
        ((MainActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.airQualityHealthIndex));
        ((MainActivity) getActivity()).showInfoBar();
        ((MainActivity) getActivity()).getInfoIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment infoFragment = new InfoFragment();
                String fragmentTag = AQHIRiskInfoFragment.class.getSimpleName();
                Bundle bundle = new Bundle();
                // Passes the AQHI info address to InfoFragment through its arguments bundle under
                // Constants.CONTENT_URL.
                bundle.putString(Constants.CONTENT_URL, Constants.AQHI_INFO_URL);
                infoFragment.setArguments(bundle);
                infoFragment.show(getFragmentManager(), fragmentTag);
            }
        });

        // Redraws the banner from alerts already in the cache. Fresh alerts arrive only through
        // checkAQHIAlerts during fetchData.
        updateAlerts();

    }

    /**
     * Switches to the at-risk panel. It bolds and whitens the risk button, refreshes
     * mPreviousValue from the latest data if any, and picks the right-hand background and at-risk
     * advice by level.
     */
    private void updateTypeRisk() {
        mIsGeneral = false;
        mPopulationTypeRisk.setTextColor(getResources().getColor(android.R.color.white));
        mPopulationTypeGeneral.setTextColor(getResources().getColor(android.R.color.black));
        mPopulationTypeRisk.setTypeface(null, Typeface.BOLD);
        mPopulationTypeGeneral.setTypeface(null, Typeface.NORMAL);
        if (_aqhiData != null) {
            mPreviousValue = Math.round(_aqhiData.getObservation());
        }
        // Bands: 3 or less is low, 4 to 6 is moderate, 7 to 10 is high, and above 10 is very high.
        // For example, an observation of 6.6 rounds to 7 and gets the high image and the "Reduce
        // or reschedule" text. A value of 0 or less keeps the low image but shows "- -" as the
        // text.
        mBgAqhi.setImageResource(mPreviousValue <= 3 ? R.drawable.center_low_right_btn_actv : mPreviousValue < 7 ? R.drawable.center_mod_right_btn_actv : mPreviousValue <= 10 ? R.drawable.center_high_right_btn_actv : R.drawable.center_veryhigh_right_btn_actv);
        /*0.0-3 risk low
        4.0-6 risk mid
        7.0-10 risk high
        ≥10.1 risk very high*/
        _aqhiLevelDescriptionLabel.setText(mPreviousValue <= 0 ? "- -" : mPreviousValue <= 3 ? "Enjoy your usual outdoor activities" : mPreviousValue < 7 ? "Consider reducing or rescheduling strenuous activities outdoors if you are experiencing symptoms" : mPreviousValue <= 10 ? "Reduce or reschedule strenuous activities outdoors. Children and the elderly should also take it easy" : "Avoid strenuous activities outdoors. Children and the elderly should also avoid outdoor physical exertion");
    }

    /**
     * Mirror of updateTypeRisk for the general population. It uses the left-hand backgrounds and
     * the general advice texts over the same bands.
     */
    private void updateTypeGeneral() {
        mIsGeneral = true;
        mPopulationTypeGeneral.setTextColor(getResources().getColor(android.R.color.white));
        mPopulationTypeGeneral.setTypeface(null, Typeface.BOLD);
        mPopulationTypeRisk.setTypeface(null, Typeface.NORMAL);
        mPopulationTypeRisk.setTextColor(getResources().getColor(android.R.color.black));
        if (_aqhiData != null) {
            mPreviousValue = Math.round(_aqhiData.getObservation());
        }
        // For example, an observation of 3.4 rounds to 3, giving the low left image and "Ideal air
        // quality" text. An observation of 10.6 rounds to 11 and gets the very high image.
        mBgAqhi.setImageResource(mPreviousValue <= 3 ? R.drawable.center_low_left_btn_actv : mPreviousValue < 7 ? R.drawable.center_mod_left_btn_actv : mPreviousValue <= 10 ? R.drawable.center_high_left_btn_actv : R.drawable.center_veryhigh_left_btn_actv);
        /*0.0-3 general low
        4.0-6 general mid
        7.0-10 general high
        ≥10.1 general really high*/
        _aqhiLevelDescriptionLabel.setText(mPreviousValue <= 0 ? "- -" : mPreviousValue <= 3 ? "Ideal air quality for outdoor activities" : mPreviousValue < 7 ? "No need to modify your usual outdoor activities unless you experience symptoms such as coughing and throat irritation" : mPreviousValue <= 10 ? "Consider reducing or rescheduling strenuous activities outdoors if you experience symptoms such as coughing and throat irritation" : "Reduce or reschedule strenuous activities outdoors, especially if you experience symptoms such as coughing and throat irritation");
    }

    /**
     * The spinner is turned on here so that location-driven refreshes show it too. Every path
     * through fetchData or its continuation clears it again.
     */
    private void refreshData() {
        mSwipeRefreshLayout.setRefreshing(true);
        // The region list is downloaded only when the cache has none. After that, every refresh
        // goes straight to fetchData.
        boolean hasRegion = CacheHelper.getInstance(getActivity().getApplicationContext()).getAQHIRegions() != null && !CacheHelper.getInstance(getActivity().getApplicationContext()).getAQHIRegions().isEmpty();
        if (hasRegion) {
            fetchData();
        } else {
            fetchAvailableRegions();
        }
    }


    /**
     * Needs a previous region in the cache. Without one, the spinner is cleared and nothing is
     * requested, so the screen keeps its current values.
     */
    private void fetchData() {
        Region region = CacheHelper.getInstance(getActivity().getApplicationContext()).getPreviousRegion();
        if (region == null) {
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        // The previous region is matched to the nearest entry in the AQHI region list, and that
        // entry's code is what the service is asked for.
        final Region closestRegion = CacheHelper.getInstance(getActivity().getApplicationContext()).findClosestRegion(region, CacheHelper.getInstance(getActivity().getApplicationContext()).getAQHIRegions());

        if (closestRegion == null) {
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            // The alert check runs beside the data request, and neither waits for the other.
            checkAQHIAlerts();
            _airQualityService.getAQHIData(closestRegion.getCode(), _cancelToken, App.getAppContext()).continueWith(new Continuation<AQHIData, Object>() {
                @Override
                public Object then(Task<AQHIData> task) throws Exception {
                    // Cleared before any branch, so the spinner stops on success, fault and
                    // cancellation alike.
                    mSwipeRefreshLayout.setRefreshing(false);
                    if (task.isCancelled()) {
                        // cancelled in onStop
                        return null;
                    } else if (task.isFaulted()) {
                        Exception exception = task.getError();
                        if (exception instanceof NoConnectionException) {
                            Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), "Server Error :  please try again later(AQHI)", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Kept in the field so the population buttons can redraw the panel later
                        // without a new request.
                        _aqhiData = task.getResult();
                        // Stored in the cache as well, because the general share text reads the
                        // AQHI value from there.
                        CacheHelper.getInstance(getActivity().getApplicationContext()).mAQHIData = _aqhiData;
                        // Adding 0.5 and truncating rounds half up for non-negative readings. For
                        // example, 3.5 becomes 4, shown as "Moderate Risk", while 3.4 becomes 3,
                        // shown as "Low Risk".
                        int aqhiLevel = (int) (_aqhiData.getObservation() + 0.5);
                        _aqhiGaugeView.setAqhiLevel(aqhiLevel);
                        _aqhiLevelSummaryLabel.setText(getRiskLevelText(aqhiLevel));

                        // The redraw updates mPreviousValue as well, so both panels work from the
                        // new reading.
                        if (mIsGeneral) {
                            updateTypeGeneral();
                        } else {
                            updateTypeRisk();
                        }
                        // Gives the matched region back to the cache once its data has loaded.
                        CacheHelper.getInstance(getActivity().getApplicationContext()).generateAQHIClosestRegion(closestRegion);
                        // The forecast list is passed as held by _aqhiData, so buildList's removal
                        // changes that same list.
                        buildList(_aqhiData.getForecast());
                    }
                    // Reached after success or fault, but not after cancellation, which returns
                    // early above.
                    _aqhiGaugeView.setIsLoading(false);
                    return task;
                }
            });
        }
    }

    /**
     * Rebuilds the forecast rows by hand. Clearing the container first stops repeated refreshes
     * from stacking rows.
     */
    private void buildList(List<AQHIForecastPart> forecastParts) {
        mForecastContainer.setVisibility(View.VISIBLE);
        mForecastContainer.removeAllViews();
        // The first part is removed from the list itself before rows are built. The list must hold
        // at least one entry here.
        forecastParts.remove(0);
        for (AQHIForecastPart forecastPart : forecastParts) {
            // Inflated with no parent. The indicator's own layout params come from its parent
            // inside the row, so the cast below needs that parent to be a LinearLayout.
            View rowView = getActivity().getLayoutInflater().inflate(R.layout.aqhi_forecast_list_item, null);
            View readingIndicator = rowView.findViewById(R.id.readingIndicator);
            TextView periodLabel = (TextView) rowView.findViewById(R.id.periodLabel);
            TextView readingLabel = (TextView) rowView.findViewById(R.id.readingLabel);
            periodLabel.setText(forecastPart.getPeriod());
            int aqhiLevel = Math.round(forecastPart.getReading());
            String aqhiRiskLevel = getRiskLevelText(aqhiLevel);
            readingLabel.setText(String.format("%d - %s", aqhiLevel, aqhiRiskLevel));

            // Worked example, with a root width of 1080 px, a 48 px margin and a 0-width
            // indicator: leftMin is 48, rightMax is 984 and the step is 93.6. Level 1 gives a 48
            // px margin, level 5 gives 422, level 10 gives 890, and level 12 gives 984.
            float windowWidth = getView().getWidth();
            float horizontalMargin = getResources().getDimension(R.dimen.activity_horizontal_margin);
            float leftMin = horizontalMargin;
            float rightMax = windowWidth - 2 * horizontalMargin - readingIndicator.getWidth();
            float incrementSize = (rightMax - leftMin) / NumAQHILevels;
            // levels above the scale sit one step past the last level
            int padding = (int) ((aqhiLevel > NumAQHILevels ? NumAQHILevels : aqhiLevel - 1) * incrementSize + leftMin);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) readingIndicator.getLayoutParams();
            params.setMargins(padding, 0, 0, 0);
            mForecastContainer.addView(rowView);
        }
    }


    /**
     * On success, the list is cached and fetchData runs straight away. The spinner is left on in
     * that branch because fetchData clears it.
     */
    private void fetchAvailableRegions() {
        _airQualityService.getAvailableAQHIRegions(_cancelToken, App.getAppContext()).continueWith(new Continuation<ArrayList<Region>, Object>() {
            @Override
            public Object then(Task<ArrayList<Region>> task) throws Exception {
                if (task.isCancelled()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    // cancelled in onStop
                    return null;
                } else if (task.isFaulted()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    Exception exception = task.getError();
                    if (exception instanceof NoConnectionException) {
                        Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), "Server Error :  please try again later(AQHI)", Toast.LENGTH_LONG).show();
                    }
                } else {
                    _availableRegions = task.getResult();
                    CacheHelper.getInstance(getActivity().getApplicationContext()).saveAQHIRegions(_availableRegions);
                    fetchData();
                }

                return task;
            }
        });
    }


    /**
     * Sets the at-risk advice text by the same bands as updateTypeRisk. Unlike that method, it has
     * no "- -" case, so 0 or less gets the low-band text.
     */
    private void hydrateAQHILevelDescriptionLabel(int aqhiLevel) {
        String levelDescription = "";
        if (aqhiLevel <= 3) {
            levelDescription = "Enjoy your usual outdoor activities";
        } else if (aqhiLevel < 7) {
            levelDescription = "Consider reducing or rescheduling strenuous activities outdoors if you are experiencing symptoms";
        } else if (aqhiLevel <= 10) {
            levelDescription = "Reduce or reschedule strenuous activities outdoors. Children and the elderly should also take it easy";
        } else {
            levelDescription = "Avoid strenuous activities outdoors. Children and the elderly should also avoid outdoor physical exertion";
        }
        _aqhiLevelDescriptionLabel.setText(levelDescription);
    }


    /**
     * Integer bands: below 4 is low, 4 to 6 is moderate, 7 to 10 is high, and 11 or more is very
     * high. Negative levels count as low. These boundaries match the panels' ≤3, <7 and ≤10 checks
     * for whole numbers.
     */
    private String getRiskLevelText(int aqhiLevel) {
        String riskLevel = "";
        if (aqhiLevel < 4) {
            riskLevel = "Low Risk";
        } else if (aqhiLevel < 7) {
            riskLevel = "Moderate Risk";
        } else if (aqhiLevel < 11) {
            riskLevel = "High Risk";
        } else {
            riskLevel = "Very High";
        }

        return riskLevel;
    }

    /**
     * A region picked by the user is used directly. A missing region, or one marked as the current
     * location, triggers a fresh GPS lookup.
     */
    @Override
    public void onLocationChanged() {
        Region region = CacheHelper.getInstance(getActivity().getApplicationContext()).getPreviousRegion();
        if (region != null && !region.isCurrentLocation) {
            ((MainActivity) getActivity()).setLocationLabel(region.getName());
            refreshData();
        } else {
            // The cached region list is passed to the lookup as its ignore list.
            ArrayList<Region> ignoreRegions = CacheHelper.getInstance(getActivity().getApplicationContext()).getRegions().regions;
            getGPSLocation(ignoreRegions);
        }


    }

    /**
     * No cancel token is passed, so this lookup is not stopped by onStop. Afterwards it reads
     * whichever region the cache holds, even after a fault, so a previously stored region still
     * refreshes the screen.
     */
    private void getGPSLocation(final ArrayList<Region> ignoreRegions) {
        _commonService.getRegion(ignoreRegions, App.getAppContext()).continueWith(new Continuation<Region, Void>() {
            @Override
            public Void then(Task<Region> task) throws Exception {
                if (task.isCancelled()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                } else {
                    if (task.isFaulted()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        // The toast only reports the failure. Control still falls through to the
                        // cached region below.
                        Toast.makeText(getActivity(), "Cannot detect your location, please enable your location in the settings.", Toast.LENGTH_LONG).show();
                    }
                    Region region = CacheHelper.getInstance(getActivity().getApplicationContext()).getPreviousRegion();
                    if (region != null) {
                        ((MainActivity) getActivity()).setLocationLabel(region.getName());
                        refreshData();
                    } else {
                        // When no region is stored, a default location is generated and read back.
                        // If that also yields nothing, the label shows the no-city text and the
                        // spinner stops.
                        CacheHelper.getInstance(getActivity().getApplicationContext()).generateDefaultLocation();
                        region = CacheHelper.getInstance(getActivity().getApplicationContext()).getPreviousRegion();
                        if (region == null) {
                            mSwipeRefreshLayout.setRefreshing(false);
                            ((MainActivity) getActivity()).setLocationLabel(getResources().getString(R.string.noCity));
                        } else {
                            ((MainActivity) getActivity()).setLocationLabel(region.getName());
                            refreshData();
                        }
                    }

                }
                return null;
            }
        });

    }

    /**
     * The banner is visible only when alerts are switched on and the cache reports an AQHI alert
     * to show. Every other combination hides it.
     */
    private void updateAlerts() {
        if (CacheHelper.getInstance(getActivity().getApplicationContext()).mAlertsOn) {
            mAlertContainer.setVisibility(View.VISIBLE);
            if (CacheHelper.getInstance(getActivity().getApplicationContext()).checkIfShowAQHIAlert()) {
                mAlertContainer.setVisibility(View.VISIBLE);
            } else {
                mAlertContainer.setVisibility(View.GONE);
            }
        } else {
            mAlertContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Each outcome ends in updateAlerts, so the banner always reflects the cache. Only success
     * replaces the cached AQHI alerts first.
     */
    private void checkAQHIAlerts() {
        _commonService.checkAlert(_cancelToken, App.getAppContext(), false).continueWith(new Continuation<Alerts, Object>() {
            @Override
            public Object then(Task<Alerts> task) throws Exception {
                if (task.isCancelled()) {
                    updateAlerts();
                    // cancelled in onStop
                    return null;
                } else if (task.isFaulted()) {
                    Exception exception = task.getError();
                    if (exception instanceof NoConnectionException) {
                        Toast.makeText(getActivity(), "Connection problem : No internet connection", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), "Server Error :  please try again later", Toast.LENGTH_LONG).show();
                    }
                    updateAlerts();
                } else {
                    CacheHelper.getInstance(getActivity().getApplicationContext()).mAQHIAlerts = task.getResult();
                    updateAlerts();
                }
                return task;
            }
        });
    }


    /**
     * Adapter form of the forecast row. It uses the same text and indicator placement as
     * buildList, but recycles row views instead of inflating one per part.
     */
    private class AQHIForecastAdapter extends ArrayAdapter<AQHIForecastPart> {
        private final LayoutInflater _inflater;

        public AQHIForecastAdapter(Context context, List<AQHIForecastPart> forecastParts, LayoutInflater inflater) {
            super(context, R.layout.aqhi_forecast_list_item, forecastParts);
            _inflater = inflater;
        }

        @Override
        public View getView(int position, View reusableView, ViewGroup parent) {
            AQHIForecastPart forecastPart = getItem(position);
            // A recycled row is reused as it is. Its labels and margin are overwritten below, so
            // no old values remain.
            if (reusableView == null) {
                // Inflating against the parent without attaching gives the row layout params
                // suited to the list.
                reusableView = _inflater.inflate(R.layout.aqhi_forecast_list_item, parent, false);
            }

            View readingIndicator = reusableView.findViewById(R.id.readingIndicator);
            TextView periodLabel = (TextView) reusableView.findViewById(R.id.periodLabel);
            TextView readingLabel = (TextView) reusableView.findViewById(R.id.readingLabel);
            periodLabel.setText(forecastPart.getPeriod());
            int aqhiLevel = Math.round(forecastPart.getReading());
            String aqhiRiskLevel = getRiskLevelText(aqhiLevel);
            readingLabel.setText(String.format("%d - %s", aqhiLevel, aqhiRiskLevel));

            // The track width comes from the fragment's root view, not the list, so rows line up
            // with the ones buildList places.
            float windowWidth = AirQualityFragment.this.getView().getWidth();
            float horizontalMargin = getResources().getDimension(R.dimen.activity_horizontal_margin);
            float leftMin = horizontalMargin;
            float rightMax = windowWidth - 2 * horizontalMargin - readingIndicator.getWidth();
            float incrementSize = (rightMax - leftMin) / NumAQHILevels;
            // levels above the scale sit one step past the last level
            int padding = (int) ((aqhiLevel > NumAQHILevels ? NumAQHILevels : aqhiLevel - 1) * incrementSize + leftMin);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) readingIndicator.getLayoutParams();
            // Only the params object is changed here. The row is returned to the list, which lays
            // it out with the new left margin.
            params.setMargins(padding, 0, 0, 0);

            return reusableView;
        }
    }
}
