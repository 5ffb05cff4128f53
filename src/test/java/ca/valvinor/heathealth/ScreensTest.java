/*
 * Drives the app through Robolectric the way a user would: start MainActivity, tap a Dashboard
 * widget, wait for the screen to load, then check its views. Shared static helpers open screens
 * and dialogs, find pager pages, and read resources through shadows. Others capture the text the
 * share button sends through the chooser intent. Loads run on AsyncTask and the main looper, so
 * checks go through Ui.waitFor, and settle waits for both to go idle. Some tests edit CacheHelper
 * fields between steps to test fallbacks: switching regions off in the subscription screen, or
 * clearing cached weather and AQHI.
 */
package ca.valvinor.heathealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import ca.valvinor.heathealth.activity.AQHIRiskInfoFragment;
import ca.valvinor.heathealth.activity.AirQualityFragment;
import ca.valvinor.heathealth.activity.HeatAlertsSubscriptionFragment;
import ca.valvinor.heathealth.activity.InfoFragment;
import ca.valvinor.heathealth.activity.MainActivity;
import ca.valvinor.heathealth.activity.WeatherFragment;
import ca.valvinor.heathealth.domain.WeatherForecastPart;
import ca.valvinor.heathealth.views.AQHIGaugeView;

/** The weather and air-quality screens and their share buttons, reached from the Dashboard as a user taps. */
@RunWith(HeatRunner.class)
public class ScreensTest {

    /**
     * Returns only once both the temperature and AQHI labels have text, so later taps find the
     * Dashboard's data loaded.
     */
    static MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Ui.waitFor("the Dashboard", () -> !Ui.text(root, R.id.temperatureLabel).isEmpty()
                && !Ui.text(root, R.id.aqhiObservationLabel).isEmpty());
        return activity;
    }

    static Fragment open(MainActivity activity, int widget, Class<? extends Fragment> screen) {
        // Executing pending transactions makes the fragment swap happen now, so getVisibleFragment
        // returns the new screen.
        activity.findViewById(widget).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        Fragment fragment = activity.getVisibleFragment();
        assertTrue(screen.isInstance(fragment));
        return fragment;
    }

    static <T extends DialogFragment> T dialog(MainActivity activity, Class<T> kind) {
        // Dialogs appear after an asynchronous commit, so the test polls until the visible
        // fragment is of the wanted kind.
        Ui.waitFor(kind.getSimpleName(), () -> activity.getVisibleFragment() != null && kind.isInstance(activity.getVisibleFragment()));
        return kind.cast(activity.getVisibleFragment());
    }

    static int resId(ImageView view) {
        // The drawable resource id that Robolectric records for the image, compared against
        // R.drawable constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static int backgroundId(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The page of the pager whose label (id) reads text. */
    static View page(ViewPager pager, int id, String text) {
        // Only the pages the pager has currently created are searched. The test fails with "No
        // page" if none has the label.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (text.equals(Ui.text(pager.getChildAt(i), id))) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("No page " + text);
    }

    static String loadedUrl(View root) {
        return shadowOf((WebView) root.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    static String sharedText(MainActivity activity, View screen) {
        // Earlier started activities are cleared, so the intent picked up below belongs to this
        // tap.
        shadowOf(activity).clearNextStartedActivities();
        screen.findViewById(R.id.sharesButton).performClick();
        Ui.waitFor("the chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share goes through a chooser that wraps an ACTION_SEND intent with plain text. The
        // returned value is that text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void weatherScreenShowsConditionsForecastAlertInfoAndShare() {
        MainActivity activity = startApp();
        View screen = open(activity, R.id.weatherWidgetContainer, WeatherFragment.class).getView();
        ViewPager pager = (ViewPager) ((ViewGroup) screen.findViewById(R.id.forecastPagerContainer)).getChildAt(0);
        // The forecast pager must reach 6 pages and the alerts container must be shown before any
        // value is read.
        Ui.waitFor("the forecast", () -> pager.getChildCount() == 6 && Ui.shown(screen, R.id.alerts_container));

        assertEquals("-2°", Ui.text(screen, R.id.currentTemperatureLabel));
        assertEquals("C", Ui.text(screen, R.id.currentTemperatureUnit));
        assertEquals(R.drawable.icon_02, resId(screen.findViewById(R.id.weather_icon)));
        assertEquals("-1°", Ui.text(screen, R.id.currentHighLabel));
        assertEquals("-7°", Ui.text(screen, R.id.currentLowLabel));
        assertEquals("4", Ui.text(screen, R.id.currentAqhiObservationLabel));
        assertEquals("Moderate\nRisk", Ui.text(screen, R.id.riskLabel));
        assertEquals(R.drawable.aqhi_moderate, resId(screen.findViewById(R.id.aqhi_icon)));
        // Two periods a day from the forecast's release date (the first period is today's day).
        View thursday = page(pager, R.id.forecastDayLabel, "Thursday"), thursdayNight = page(pager, R.id.forecastDayLabel, "Thursday night");
        assertEquals("-1°", Ui.text(thursday, R.id.forecastTempLabel));
        assertEquals("Dec 17", Ui.text(thursday, R.id.dateLabel));
        assertEquals("Dec 17", Ui.text(thursdayNight, R.id.dateLabel));
        assertEquals("Dec 18", Ui.text(page(pager, R.id.forecastDayLabel, "Friday night"), R.id.dateLabel));
        assertEquals(R.drawable.round_corner_blue_day, backgroundId(thursday));
        assertEquals(R.drawable.round_corner_blue_night, backgroundId(thursdayNight));
        assertEquals(R.drawable.icon_02, resId(thursday.findViewById(R.id.forcastDayIcon)));
        assertEquals(R.drawable.icon_30, resId(thursdayNight.findViewById(R.id.forcastDayIcon)));

        // The info icon opens an InfoFragment whose web view loads the weather info URL.
        activity.getInfoIcon().performClick();
        InfoFragment info = dialog(activity, InfoFragment.class);
        assertEquals(Constants.WEATHER_INFO_URL, loadedUrl(info.getView()));
        info.dismiss();

        // Toronto is under the heat alert, so the server's heat text is shared.
        assertEquals("A heat warning is in effect where I am. Stay cool and drink water! Shared from Weather Active.",
                sharedText(activity, screen));
    }

    @Test
    public void airQualityScreenShowsGaugeTabsForecastAlertInfoAndShare() {
        MainActivity activity = startApp();
        View screen = open(activity, R.id.aqhiWidgetContainer, AirQualityFragment.class).getView();
        LinearLayout forecast = screen.findViewById(R.id.forecastContainer);
        Ui.waitFor("the AQHI", () -> forecast.getChildCount() > 0 && Ui.shown(screen, R.id.alerts_container));

        // The gauge shows the AQHI level 4. The description text switches with the population tab
        // and returns to the same text on switching back.
        assertEquals(4f, ((AQHIGaugeView) screen.findViewById(R.id.aqhiGaugeView)).getAqhiLevel(), 0f);
        assertEquals("Moderate Risk", Ui.text(screen, R.id.aqhiLevelSummaryLabel));
        String general = Ui.text(screen, R.id.aqhiLevelDescriptionLabel);
        assertTrue(general, general.startsWith("No need to modify your usual outdoor activities"));
        screen.findViewById(R.id.populationTypeRisk).performClick();
        assertTrue(Ui.text(screen, R.id.aqhiLevelDescriptionLabel).startsWith("Consider reducing or rescheduling"));
        screen.findViewById(R.id.populationTypeGeneral).performClick();
        assertEquals(general, Ui.text(screen, R.id.aqhiLevelDescriptionLabel));
        // The first period (today) is dropped: the rows start at tonight.
        assertEquals(3, forecast.getChildCount());
        assertEquals("Tonight", Ui.text(forecast.getChildAt(0), R.id.periodLabel));
        assertEquals("3 - Low Risk", Ui.text(forecast.getChildAt(0), R.id.readingLabel));
        assertEquals("4 - Moderate Risk", Ui.text(forecast.getChildAt(1), R.id.readingLabel));

        // The risk dialog has 5 pages. Four right-arrow taps reach index 4, where the right arrow
        // is hidden.
        screen.findViewById(R.id.showRiskInfoButton).performClick();
        AQHIRiskInfoFragment risk = dialog(activity, AQHIRiskInfoFragment.class);
        ViewPager pages = risk.getView().findViewById(R.id.contentPager);
        assertEquals(5, pages.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            risk.getView().findViewById(R.id.arrow_right).performClick();
        }
        Ui.waitFor("the last risk page", () -> pages.getCurrentItem() == 4);
        assertFalse(Ui.shown(risk.getView(), R.id.arrow_right));
        assertEquals("file:///android_asset/html/AQHIRiskInfo_Page5.html", loadedUrl(page(pages, R.id.risk_indicator, "5 of 5")));
        risk.dismiss();

        // The activity's info icon and the screen's AQHI info button both open the AQHI info page.
        for (View button : new View[] {activity.getInfoIcon(), screen.findViewById(R.id.showAQHIInfoButton)}) {
            button.performClick();
            InfoFragment info = dialog(activity, InfoFragment.class);
            assertEquals(Constants.AQHI_INFO_URL, loadedUrl(info.getView()));
            info.dismiss();
            // Dismissing also commits asynchronously. Without this, the next dialog wait could see
            // the InfoFragment just dismissed.
            activity.getSupportFragmentManager().executePendingTransactions();
        }

        // Toronto is under the AQHI alert, so the server's AQHI text is shared.
        assertEquals("An air quality statement is in effect where I am. Take it easy outdoors! Shared from Weather Active.",
                sharedText(activity, screen));
    }

    /** Opens the heat-alerts screen from the Dashboard, checks that every region is on and switches the named ones off. */
    static View switchOff(MainActivity activity, String... names) {
        // Waits for all 5 region rows and requires each to start subscribed. A tap on the switch
        // toggles it off.
        View screen = open(activity, R.id.heatAlertsButton, HeatAlertsSubscriptionFragment.class).getView();
        ListView list = screen.findViewById(R.id.regionSubscriptionsList);
        Ui.waitFor("the regions", () -> list.getChildCount() == 5);
        for (int i = 0; i < list.getChildCount(); i++) {
            Switch subscribed = list.getChildAt(i).findViewById(R.id.isSubscribedSwitch);
            assertTrue(subscribed.isChecked());
            if (Arrays.asList(names).contains(Ui.text(list.getChildAt(i), R.id.regionNameLabel))) {
                subscribed.performClick();
            }
        }
        return screen;
    }

    static void back(MainActivity activity) {
        // Back pops to the Dashboard, and executing the pending transactions makes the next open
        // start from there.
        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void shareWithoutAlertFillsCurrentValuesIntoServerText() {
        MainActivity activity = startApp();
        // No alert names a subscribed region any more: the general text, with the values filled in.
        switchOff(activity, "Toronto", "Hamilton", "London", "Ottawa");
        back(activity);
        // With no alert text to use, the general text fills in the current -2°C and AQHI 4. The
        // weather and air-quality screens both produce the same string.
        String expected = "It is -2°C and the AQHI is 4 where I am. Shared from Weather Active.";
        View weather = open(activity, R.id.weatherWidgetContainer, WeatherFragment.class).getView();
        assertEquals(expected, sharedText(activity, weather));
        back(activity);
        View airQuality = open(activity, R.id.aqhiWidgetContainer, AirQualityFragment.class).getView();
        assertEquals(expected, sharedText(activity, airQuality));
    }

    /** Waits until no request of the app runs or waits to be handed back. */
    static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Idle means no AsyncTask is running or queued and the main looper has nothing pending.
        // After that, no late load can write to the cache.
        Ui.waitFor("the requests", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Shares once the screen has loaded, with its weather and AQHI values gone from the cache. */
    static String sharedWithoutValues(MainActivity activity, View screen) {
        settle();
        // Cleared only after settle, so a load still in flight cannot refill the values before the
        // share reads them.
        CacheHelper.getInstance(activity).mWeatherData = null;
        CacheHelper.getInstance(activity).mAQHIData = null;
        return sharedText(activity, screen);
    }

    @Test
    public void shareWithoutAlertBeforeTheValuesLoadedFillsDashes() {
        MainActivity activity = startApp();
        switchOff(activity, "Toronto", "Hamilton", "London", "Ottawa");
        back(activity);
        // With the values gone, each number becomes a dash. The Dashboard's own share button,
        // reached through the decor view, gives the same text.
        String expected = "It is -°C and the AQHI is - where I am. Shared from Weather Active.";
        assertEquals(expected, sharedWithoutValues(activity, open(activity, R.id.weatherWidgetContainer, WeatherFragment.class).getView()));
        back(activity);
        assertEquals(expected, sharedWithoutValues(activity, open(activity, R.id.aqhiWidgetContainer, AirQualityFragment.class).getView()));
        back(activity);
        assertEquals(expected, sharedWithoutValues(activity, activity.getWindow().getDecorView()));
    }

    @Test
    public void weatherScreenOpensOnAShortForecastOrWithoutCurrentConditions() {
        MainActivity activity = startApp();
        CacheHelper cache = CacheHelper.getInstance(activity);
        // A cache holding one forecast part, with iconCode 99, must still open the screen and show
        // that part as the last page. The later load then replaces it with 6 pages.
        WeatherForecastPart unknownIcon = new WeatherForecastPart();
        unknownIcon.periodName = "Thursday";
        unknownIcon.iconCode = "99";
        cache.mForecastParts = new ArrayList<>(List.of(unknownIcon));
        View screen = open(activity, R.id.weatherWidgetContainer, WeatherFragment.class).getView();
        ViewPager pager = (ViewPager) ((ViewGroup) screen.findViewById(R.id.forecastPagerContainer)).getChildAt(0);
        // Idling the main looper lets the pager build from the cached part before the refreshed
        // forecast arrives.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Thursday", Ui.text(pager.getChildAt(pager.getChildCount() - 1), R.id.forecastDayLabel));
        Ui.waitFor("the forecast", () -> pager.getChildCount() == 6);
        back(activity);

        // The observation failed and only the forecast, whose first period is a day, is cached.
        cache.mWeatherData = null;
        screen = open(activity, R.id.weatherWidgetContainer, WeatherFragment.class).getView();
        // Without an observation the high starts as a dash. The forecast's first day period then
        // supplies -1°.
        assertEquals("-°", Ui.text(screen, R.id.currentHighLabel));
        View reloaded = screen;
        Ui.waitFor("the high", () -> "-1°".equals(Ui.text(reloaded, R.id.currentHighLabel)));
    }
}
