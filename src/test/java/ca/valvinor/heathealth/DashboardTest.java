/*
 * Starts MainActivity under Robolectric against the test backend and checks the Dashboard as the
 * user sees it. The cases cover the default region without a location, a device location, the
 * location picker, sharing, the update bar's info dialog, the back arrow, and server and
 * connection errors. The start helper fills activity and root, which every other helper and
 * assertion reads, so each test calls it first; the error test instead builds the activity itself
 * after seeding the cache. Values such as -2° and an AQHI of 4 are what the backend's data gives
 * Toronto.
 */
package ca.valvinor.heathealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ca.valvinor.heathealth.activity.InfoDialogFragment;
import ca.valvinor.heathealth.activity.LocationFragment;
import ca.valvinor.heathealth.activity.MainActivity;
import ca.valvinor.heathealth.activity.WeatherFragment;
import ca.valvinor.heathealth.domain.Region;

/** The Dashboard as a user runs it: start, location, picker, share, update bar, back, errors. */
@RunWith(HeatRunner.class)
public class DashboardTest {

    private MainActivity activity;
    private View root;

    private void start() {
        // setup runs the activity through create, start and resume, so the fragments and their
        // first loads begin here.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        // The Dashboard counts as loaded only when temperature, AQHI and forecast low are all
        // filled and the spinner has stopped; the tests read those labels right after this.
        Ui.waitFor("the Dashboard", () -> !Ui.text(root, R.id.temperatureLabel).isEmpty()
                && !Ui.text(root, R.id.aqhiObservationLabel).isEmpty() && !Ui.text(root, R.id.dashboard_low).isEmpty()
                && !refreshLayout().isRefreshing());
    }

    private SwipeRefreshLayout refreshLayout() {
        return (SwipeRefreshLayout) root.findViewById(R.id.refresh_layout);
    }

    /**
     * Returns the first attached fragment of the given class, or null when none is attached, which
     * lets tests check that a screen was closed.
     */
    private <T extends Fragment> T fragment(Class<T> kind) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(f)) {
                return kind.cast(f);
            }
        }
        return null;
    }

    /**
     * Pull to refresh: what SwipeRefreshLayout does when a pull ends (the spinner, then the
     * fragment's OnRefreshListener from the end of the spinner's animation, which Robolectric
     * does not run).
     */
    private void pullToRefresh() {
        SwipeRefreshLayout layout = refreshLayout();
        layout.setRefreshing(true);
        // The listener is read by name from SwipeRefreshLayout's private mListener field, so this
        // call depends on that field existing in the support library in use.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }

    @Test
    public void startWithoutLocationShowsDefaultRegion_andPullToRefreshReloads() {
        start();

        // No location permission is granted in this test, so the app shows a toast and falls back
        // to Toronto.
        assertTrue(ShadowToast.showedToast("Cannot detect your location, please enable your location in the settings."));
        assertEquals("Toronto", Ui.text(root, R.id.location_label));
        // The expected date is formatted the same way from the current clock.
        assertEquals(new SimpleDateFormat("EEE, dd MMM, yyyy").format(new Date()), Ui.text(root, R.id.date));
        assertEquals("-2°", Ui.text(root, R.id.temperatureLabel));
        assertEquals("C", Ui.text(root, R.id.temperatureUnit));
        assertEquals("-1°", Ui.text(root, R.id.dashboard_high));
        assertEquals("-7°", Ui.text(root, R.id.dashboard_low));
        assertEquals("4", Ui.text(root, R.id.aqhiObservationLabel));
        assertEquals("Moderate\nRisk", Ui.text(root, R.id.riskLabel));
        // Server flags: share and tips on; five tips in the pager.
        assertTrue(Ui.shown(root, R.id.sharesButton));
        ViewGroup tips = (ViewGroup) root.findViewById(R.id.pagerContainer);
        // The pager is taken as the container's last child; the check that it is visible with five
        // pages depends on the server's tips flag being on.
        ViewPager pager = (ViewPager) tips.getChildAt(tips.getChildCount() - 1);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(5, pager.getAdapter().getCount());
        // Alerts flag on, Toronto (subscribed) has both a heat and an AQHI alert.
        Ui.waitFor("the alert banner", () -> Ui.shown(root, R.id.alerts_container));
        assertTrue(Ui.shown(root, R.id.alerts_aqhi_container));
        assertTrue(Ui.shown(root, R.id.alerts_temp_container));
        assertEquals("Heat and ", Ui.text(root, R.id.heat_alert_text));

        // The reload formats the fresh data in the unit the settings now hold.
        CacheHelper.getInstance(activity).saveSettingsTemperature(true);
        pullToRefresh();
        Ui.waitFor("the reload", () -> "28°".equals(Ui.text(root, R.id.temperatureLabel)) && !refreshLayout().isRefreshing());
        assertEquals("F", Ui.text(root, R.id.temperatureUnit));
    }

    @Test
    public void startUsesTheDeviceLocation() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions and a last-known GPS fix at 45.40, -75.70 make a device
        // position available before start, so the Dashboard picks Ottawa instead of the default.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location nearOttawa = new Location(LocationManager.GPS_PROVIDER);
        nearOttawa.setLatitude(45.40);
        nearOttawa.setLongitude(-75.70);
        nearOttawa.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, nearOttawa);

        start();

        assertEquals("Ottawa", Ui.text(root, R.id.location_label));
        assertEquals("-9°", Ui.text(root, R.id.temperatureLabel));
        assertEquals("3", Ui.text(root, R.id.aqhiObservationLabel));
        // The risk text is compared exactly, including the space before the line break for AQHI 3.
        assertEquals("Low \nRisk", Ui.text(root, R.id.riskLabel));
        assertFalse(ShadowToast.showedToast("Cannot detect your location, please enable your location in the settings."));
    }

    @Test
    public void locationPickerChoiceReloadsTheDashboard() {
        start();

        root.findViewById(R.id.location).performClick();
        // Idling the main looper runs the fragment transaction the click posted, so the picker is
        // attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        LocationFragment picker = fragment(LocationFragment.class);
        assertNotNull(picker);
        ListView list = (ListView) picker.getView().findViewById(R.id.location_list);
        // There are six rows: Current Location first, then five regions; only Toronto, the region
        // in use, carries a check mark.
        Ui.waitFor("the regions", () -> list.getAdapter().getCount() == 6);
        assertEquals("Current Location", list.getAdapter().getItem(0));
        List<String> checked = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.check_mark).getVisibility() == View.VISIBLE) {
                checked.add(Ui.text(row, R.id.location_name));
            }
        }
        assertEquals(List.of("Toronto"), checked);

        // The row order is not assumed: Ottawa's position is searched for before clicking it.
        int ottawa = -1;
        for (int i = 0; i < 6; i++) {
            if ("Ottawa".equals(list.getAdapter().getItem(i))) {
                ottawa = i;
            }
        }
        // A click on Ottawa must reload both temperature (-9°) and AQHI (3) and close the picker,
        // as the checks below require.
        list.performItemClick(null, ottawa, 0);
        Ui.waitFor("Ottawa's data", () -> "-9°".equals(Ui.text(root, R.id.temperatureLabel))
                && "3".equals(Ui.text(root, R.id.aqhiObservationLabel)));
        assertEquals("Ottawa", Ui.text(root, R.id.location_label));
        assertNull(fragment(LocationFragment.class));
    }

    @Test
    public void shareSendsTheServersTextForTheAlertState() {
        start();
        Ui.waitFor("the alert banner", () -> Ui.shown(root, R.id.alerts_container));
        // Each case subscribes exactly one region by code; the empty code matches none, so no
        // alert applies and the shared text falls back to the current temperature and AQHI.
        String[][] cases = {
            // subscribed regions, text shared (heat alerts: TOR HAM LON; AQHI alerts: TOR HAM OTT)
            {"TOR", "A heat warning and an air quality statement are in effect where I am. Stay cool and take it easy outdoors! Shared from Weather Active."},
            {"LON", "A heat warning is in effect where I am. Stay cool and drink water! Shared from Weather Active."},
            {"OTT", "An air quality statement is in effect where I am. Take it easy outdoors! Shared from Weather Active."},
            {"", "It is -2°C and the AQHI is 4 where I am. Shared from Weather Active."},
        };
        for (String[] c : cases) {
            for (Region r : CacheHelper.getInstance(activity).getRegions().regions) {
                r.isSubscribed = r.getCode().equals(c[0]);
            }
            // The cases run in order on the same Dashboard, and each first rewrites every region's
            // flag, so no case depends on the one before.
            assertEquals(c[1], ScreensTest.sharedText(activity, root));
        }
    }

    @Test
    public void updateBarTellsWhenTheDataWasUpdated() {
        start();

        // The update bar opens InfoDialogFragment; idling the looper attaches it.
        root.findViewById(R.id.update_bar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View info = fragment(InfoDialogFragment.class).getView();
        assertEquals("Region: Toronto", Ui.text(info, R.id.temperatureRegionLabel));
        // The AQHI region can differ from the temperature region, because each is the closest
        // region stamped for its own kind of data.
        assertEquals("Region: Toronto Downtown", Ui.text(info, R.id.aqhiRegionLabel));
        // The data has just arrived, so the age is a count of seconds, singular or plural; the
        // label's text serves as the failure message.
        assertTrue(Ui.text(info, R.id.temperatureUpdatedLabel), Ui.text(info, R.id.temperatureUpdatedLabel).matches("Updated: \\d+ seconds? ago"));
        assertTrue(Ui.text(info, R.id.aqhiUpdatedLabel), Ui.text(info, R.id.aqhiUpdatedLabel).matches("Updated: \\d+ seconds? ago"));
    }

    @Test
    public void backArrowPopsTheScreenAndRestoresTheBars() {
        start();

        // Opening the temperature screen swaps the main action bar for the back bar titled
        // Temperature.
        root.findViewById(R.id.weatherWidgetContainer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fragment(WeatherFragment.class));
        assertTrue(Ui.shown(root, R.id.back_action_bar));
        assertEquals("Temperature", Ui.text(root, R.id.back_actionbar_title));

        // The back arrow pops the screen and must bring back both bars and keep the region.
        root.findViewById(R.id.left_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment(WeatherFragment.class));
        assertFalse(Ui.shown(root, R.id.back_action_bar));
        assertTrue(Ui.shown(root, R.id.action_bar));
        assertTrue(Ui.shown(root, R.id.bottom_bar));
        assertEquals("Toronto", Ui.text(root, R.id.location_label));
    }

    @Test
    public void serverErrorAndNoConnectionShowToastsAndKeepTheScreen() {
        // A cached weather site the server no longer knows: its observation and forecast answer 404.
        Region gone = new Region("s9999999", "Gone");
        gone.lat = 43.65;
        gone.lon = -79.38;
        CacheHelper.getInstance(RuntimeEnvironment.getApplication()).saveWeatherRegions(new ArrayList<>(List.of(gone)));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
        // Two server-error toasts are expected, one per failed call, while the AQHI, served from
        // another region, still shows 4 and the temperature label stays empty.
        Ui.waitFor("the error toasts", () -> ShadowToast.showedToast("Server Error :  please try again later. (T)")
                && ShadowToast.showedToast("Server Error :  please try again later. (F)")
                && "4".equals(Ui.text(root, R.id.aqhiObservationLabel)));
        assertEquals("", Ui.text(root, R.id.temperatureLabel));

        // Offline: a pull to refresh toasts the connection problem and keeps what was shown.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From here on, the active network is reported as a disconnected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Waiting for the first load's spinner to stop and then clearing earlier toasts keeps the
        // old error toasts, and the end of the old load, from being taken for this pull's.
        Ui.waitFor("the spinner to stop", () -> !refreshLayout().isRefreshing());
        ShadowToast.reset();
        pullToRefresh();
        Ui.waitFor("the connection toast", () -> ShadowToast.showedToast("Connection problem : No internet connection")
                && !refreshLayout().isRefreshing());
        // A failed pull leaves the region and the AQHI value on screen.
        assertEquals("Toronto", Ui.text(root, R.id.location_label));
        assertEquals("4", Ui.text(root, R.id.aqhiObservationLabel));
    }
}
