/*
 * Drives the app's tips, map and settings screens under Robolectric the way a user would, and
 * checks what each one shows. startDashboard launches MainActivity and fills the shared app,
 * activity and root fields, which every test uses afterwards; activity is replaced after each
 * recreate. Each step clicks or touches a view, then Ui.waitFor idles the main looper until the
 * expected screen or text appears. The map tests read the places back from whichever map class is
 * on screen and compare them with fixed lists, but only once no AsyncTask is running or queued and
 * the main looper is idle.
 */
package ca.valvinor.heathealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import ca.valvinor.heathealth.activity.MainActivity;
import ca.valvinor.heathealth.activity.TipCategoriesFragment;
import ca.valvinor.heathealth.activity.TipsFragment;

/** Jobs 8 (tips), 9 (map of useful places, in its three kinds) and 10 (settings), run as a user runs them. */
@RunWith(HeatRunner.class)
public class TipsMapSettingsTest {

    /**
     * Expected places in the order places() yields them; the waits compare with List.equals, so
     * order matters as well as content.
     */
    private static final List<String> TOR_COOL = Arrays.asList(
            "Metro Hall: 55 John St. Open 8:00-20:00.",
            "North York Civic Centre: 5100 Yonge St. Open 8:00-20:00.",
            "Scarborough Civic Centre: 150 Borough Dr. Open 8:00-20:00.");
    private static final List<String> TOR_POOL = Arrays.asList(
            "Regent Park Aquatic Centre: 640 Dundas St. E. Indoor pool, free swims daily.",
            "Wallace Emerson Pool: 1260 Dufferin St. Indoor pool.",
            "Matty Eckler Pool: 953 Gerrard St. E. Indoor pool.");
    private static final List<String> OTT_COOL = Arrays.asList(
            "Ottawa City Hall: 110 Laurier Ave. W. Open 8:30-17:00.",
            "Ben Franklin Place: 101 Centrepointe Dr. Open 8:30-17:00.",
            "Orleans Client Service Centre: 255 Centrum Blvd. Open 8:30-17:00.");

    /**
     * Set by startDashboard; a test that starts the Dashboard again replaces all three, and
     * recreate replaces only activity.
     */
    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private View root;

    /**
     * setup() runs create, start and resume; the Dashboard's data arrives later, so this waits
     * until both the temperature and the AQHI labels have text.
     */
    private void startDashboard() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        root = activity.getWindow().getDecorView();
        Ui.waitFor("the Dashboard", () -> !Ui.text(root, R.id.temperatureLabel).isEmpty()
                && !Ui.text(root, R.id.aqhiObservationLabel).isEmpty());
    }

    /** The category buttons open their tips on a touch release, not on a click. */
    private static void touch(View view) {
        // Down and up share one timestamp and the point (1, 1), so the pair reads as a tap
        // released inside the view.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Returns the first fragment of the given type, or null when there is none; the tests use that
     * null to tell that the tips have closed.
     */
    private static <T> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    @Test
    public void tipCategoriesOpenPagedTipsWithPhotosAndShareFixedText() {
        // Category 6 is the one opened below; it leads to seven pages, the first about standing in
        // line at a games event.
        startDashboard();
        root.findViewById(R.id.tipsButton).performClick();
        // Runs the pending transaction now so TipCategoriesFragment and its view exist before find
        // looks for them.
        activity.getSupportFragmentManager().executePendingTransactions();
        View categories = find(activity.getSupportFragmentManager().getFragments(), TipCategoriesFragment.class).getView();
        for (int id : new int[] {R.id.tipCategory1Button, R.id.tipCategory2Button, R.id.tipCategory3Button,
                R.id.tipCategory4Button, R.id.tipCategory5Button, R.id.tipCategory6Button}) {
            assertTrue(Ui.shown(categories, id)); // the 6th needs the server's flag, which the shared data sets
        }

        categories.findViewById(R.id.sharesButton).performClick();
        // The share button starts a chooser, and the share intent itself is carried inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("The status update text", share.getStringExtra(Intent.EXTRA_TEXT));

        touch(categories.findViewById(R.id.tipCategory6Button));
        // The category opens TipsFragment asynchronously, so this polls the fragment manager
        // instead of looking once.
        Ui.waitFor("the tips", () -> find(activity.getSupportFragmentManager().getFragments(), TipsFragment.class) != null);
        DialogFragment tips = find(activity.getSupportFragmentManager().getFragments(), TipsFragment.class);
        View view = tips.getView();
        ViewPager pager = (ViewPager) view.findViewById(R.id.contentPager);
        // Ui.text returns null while no page view holding the indicator exists, so this waits
        // until the first page is built.
        Ui.waitFor("the first page", () -> Ui.text(view, R.id.risk_indicator) != null);
        assertEquals("1 of 7", Ui.text(view, R.id.risk_indicator));
        assertEquals("Tips for when you are going to a panam or parapan am games event", Ui.text(view, R.id.tips_for_when));
        assertTrue(Ui.text(view, R.id.tipLabel).startsWith("Stay cool when standing in line"));
        assertNotNull(((BitmapDrawable) ((ImageView) view.findViewById(R.id.tipImage)).getDrawable()).getBitmap());
        // On the first page the left arrow is hidden, because there is no earlier page.
        assertFalse(Ui.shown(view, R.id.tip_arrow_left));

        view.findViewById(R.id.tip_arrow_right).performClick();
        // Pages are child fragments that can sit in the tree together, and view.findViewById would
        // return only the first match, so each page's indicator is read through pageTexts.
        Ui.waitFor("the second page", () -> pageTexts(tips).contains("2 of 7"));
        assertEquals(1, pager.getCurrentItem());
        assertTrue(Ui.shown(view, R.id.tip_arrow_left));
        view.findViewById(R.id.tip_arrow_left).performClick();
        // Idling lets the page change and the arrow visibility settle before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(Ui.shown(view, R.id.tip_arrow_left));

        view.findViewById(R.id.closeButton).performClick();
        Ui.waitFor("the tips to close", () -> find(activity.getSupportFragmentManager().getFragments(), TipsFragment.class) == null);
    }

    @Test
    public void shownTipAndAboutPageComeBackAfterTheActivityIsRecreated() {
        startDashboard();
        // Reads the current activity field on every call, so it still finds the fragment after
        // recreate swaps in a new activity.
        Supplier<TipsFragment> tips = () -> find(activity.getSupportFragmentManager().getFragments(), TipsFragment.class);
        activity.findViewById(R.id.tipsButton).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        touch(find(activity.getSupportFragmentManager().getFragments(), TipCategoriesFragment.class).getView().findViewById(R.id.tipCategory6Button));
        Ui.waitFor("the first page", () -> tips.get() != null && pageTexts(tips.get()).contains("1 of 7"));
        // recreate destroys the activity and builds a new one; the shown TipsFragment has to come
        // back on its first page without another tap.
        activity = app.recreate().get();
        Ui.waitFor("the first page again", () -> pageTexts(tips.get()).contains("1 of 7"));
        tips.get().dismiss();

        activity.findViewById(R.id.settings).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Settings opens as a dialog, so its views are reached through the latest dialog rather
        // than through the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.setting_about).performClick();
        Ui.waitFor("the About page", () -> Ui.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.setting_title));
        // After recreation the latest dialog is the rebuilt settings dialog, which must reopen on
        // the About page.
        activity = app.recreate().get();
        Ui.waitFor("the About page again", () -> Ui.shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.setting_title));
        View settings = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("About", Ui.text(settings, R.id.setting_title));
        assertEquals(Constants.ABOUT_URL, shadowOf((WebView) settings.findViewById(R.id.detail_webView)).getLastLoadedUrl());
    }

    /**
     * Null entries in the child manager and pages whose view is not yet built, or is already gone,
     * are skipped.
     */
    private static List<String> pageTexts(Fragment tips) {
        List<String> texts = new ArrayList<>();
        for (Fragment page : tips.getChildFragmentManager().getFragments()) {
            if (page != null && page.getView() != null) {
                texts.add(Ui.text(page.getView(), R.id.risk_indicator));
            }
        }
        return texts;
    }
    /** The places on the shown map as "name: description", read through each kind's info windows or overlays. */
    private List<String> places() {
        List<String> places = new ArrayList<>();
        View map = activity.findViewById(R.id.mapView);
        // Google and Amazon markers hold no text view, so each marker's info contents are built
        // through the map's own adapter and read from there; osmdroid markers are overlays that
        // carry a title and snippet directly, and other overlays are ignored. With no map view the
        // list stays empty.
        if (map instanceof com.google.android.gms.maps.MapView) {
            com.google.android.gms.maps.GoogleMap google = ((com.google.android.gms.maps.MapView) map).getMap();
            for (com.google.android.gms.maps.model.Marker marker : google.getMarkers()) {
                View window = google.getInfoWindowAdapter().getInfoContents(marker);
                places.add(Ui.text(window, R.id.overlay_title) + ": " + Ui.text(window, R.id.overlay_desc));
            }
        } else if (map instanceof com.amazon.geo.mapsv2.MapView) {
            com.amazon.geo.mapsv2.AmazonMap amazon = ((com.amazon.geo.mapsv2.MapView) map).getMap();
            for (com.amazon.geo.mapsv2.model.Marker marker : amazon.getMarkers()) {
                View window = amazon.getInfoWindowAdapter().getInfoContents(marker);
                places.add(Ui.text(window, R.id.overlay_title) + ": " + Ui.text(window, R.id.overlay_desc));
            }
        } else if (map != null) {
            for (Object overlay : ((org.osmdroid.views.MapView) map).getOverlays()) {
                if (overlay instanceof org.osmdroid.bonuspack.overlays.Marker) {
                    org.osmdroid.bonuspack.overlays.Marker marker = (org.osmdroid.bonuspack.overlays.Marker) overlay;
                    places.add(marker.getTitle() + ": " + marker.getSnippet());
                }
            }
        }
        return places;
    }

    /**
     * Finds the item by equals and selects its position; the selection listener then runs on the
     * main looper, which waitForPlaces idles. A name that is absent fails the test.
     */
    private static void choose(Spinner picker, String name) {
        for (int i = 0; i < picker.getCount(); i++) {
            if (picker.getItemAtPosition(i).equals(name)) {
                picker.setSelection(i);
                return;
            }
        }
        throw new AssertionError("No " + name + " in the picker");
    }

    /** Waits for these places once no request of the app runs or waits to be handed back, so no late answer changes them. */
    private void waitForPlaces(String what, List<String> expected) {
        // Checking that the pool is idle and its queue empty, then that the looper is idle, keeps
        // a result still in flight from matching the expected list for a moment and then changing
        // it.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Ui.waitFor(what, () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle() && expected.equals(places()));
    }

    /** Opens the map from the Dashboard: Toronto's cooling centres, then its pools, then Ottawa's cooling centres. */
    private void mapShowsChosenPlaces(Class<? extends View> kind) {
        // The map opens on Toronto's cooling centres; the data-set picker then switches to pools,
        // and the region picker switches to Ottawa, which brings back cooling centres.
        root.findViewById(R.id.showMapScreenButton).performClick();
        waitForPlaces("Toronto's cooling centres", TOR_COOL);
        // The kind of map is checked only after the first places load, once the map view is
        // certain to exist.
        assertTrue(kind.isInstance(activity.findViewById(R.id.mapView)));
        choose((Spinner) activity.findViewById(R.id.dataSetPicker), "Indoor Pools");
        waitForPlaces("Toronto's pools", TOR_POOL);
        choose((Spinner) activity.findViewById(R.id.availableRegionsPicker), "Ottawa");
        waitForPlaces("Ottawa's cooling centres", OTT_COOL);
    }

    @Test
    public void googleMapByDefault() {
        startDashboard();
        mapShowsChosenPlaces(com.google.android.gms.maps.MapView.class);
    }

    @Test
    public void amazonMapOnAmazonDevice() {
        // The app picks the Amazon map from Build.MANUFACTURER, so the field is set before the
        // activity starts.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        startDashboard();
        mapShowsChosenPlaces(com.amazon.geo.mapsv2.MapView.class);
    }

    @Test
    public void osmdroidMapWithOpenStreetMapSetting() {
        startDashboard();
        // Saved after the Dashboard is up and before the map opens, so the map screen reads the
        // OpenStreetMap choice.
        CacheHelper.getInstance(activity).saveSettingsMap(CacheHelper.OPENSTREET);
        mapShowsChosenPlaces(org.osmdroid.views.MapView.class);
    }

    /** Opens the map and closes the app at once: each request the map started ends cancelled, none answers the gone screen. */
    private void closeAtOnceAfterOpeningTheMap() {
        // Before the map opens there is no map view, so places() is empty; this waits out the
        // Dashboard's own requests, and clearing the log keeps their messages from counting below.
        waitForPlaces("the Dashboard's requests", new ArrayList<>());
        ShadowLog.clear();
        root.findViewById(R.id.showMapScreenButton).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        // Pausing, stopping and destroying right after the map fragment is attached ends the
        // screen while its first requests are still running.
        app.pause().stop().destroy();
        waitForPlaces("the map's requests", new ArrayList<>());
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            // A log message that says the operation succeeded would mean a request answered after
            // the screen was gone; String.valueOf also covers a null message.
            assertFalse(log.msg, String.valueOf(log.msg).contains("operation succeeded"));
        }
    }

    @Test
    public void closingTheAppCancelsTheRequestsOfEachMap() {
        // Three rounds, one for each map kind: Google by default, osmdroid by setting, and Amazon
        // by manufacturer.
        startDashboard();
        closeAtOnceAfterOpeningTheMap();
        startDashboard();
        CacheHelper.getInstance(activity).saveSettingsMap(CacheHelper.OPENSTREET);
        closeAtOnceAfterOpeningTheMap();
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        startDashboard();
        // Saving STANDARD replaces the OPENSTREET choice from the second round, so the Amazon map
        // is chosen.
        CacheHelper.getInstance(activity).saveSettingsMap(CacheHelper.STANDARD);
        closeAtOnceAfterOpeningTheMap();
    }

    /** osmdroid: a second my-location tap while the first fix is on its way, a reload, then places that lie north-south of each other. */
    @Test
    public void osmdroidMyLocationTapsAndZoomToThePlaces() {
        startDashboard();
        CacheHelper.getInstance(activity).saveSettingsMap(CacheHelper.OPENSTREET);
        root.findViewById(R.id.showMapScreenButton).performClick();
        waitForPlaces("Toronto's cooling centres", TOR_COOL);
        org.osmdroid.views.MapView map = (org.osmdroid.views.MapView) activity.findViewById(R.id.mapView);
        View myLocation = activity.findViewById(R.id.my_location);
        myLocation.performClick();
        // The overlay added last by the tap is taken to be the my-location overlay.
        org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay first =
                (org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay) map.getOverlays().get(map.getOverlays().size() - 1);
        ShadowLocationManager gps = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.65);
        here.setLongitude(-79.38);
        gps.simulateLocation(here);
        // Running at most 20 tasks one at a time stops as soon as the overlay holds the fix,
        // before its queued move runs.
        for (int i = 0; i < 20 && first.getMyLocation() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // the first overlay gets the fix; its move waits
        }
        myLocation.performClick();
        // The second tap, made while the first move is pending, must not register a second
        // location listener.
        assertEquals(1, gps.getLocationUpdateListeners().size());
        waitForPlaces("the move to the fix", TOR_COOL);
        // Once the move to the fix has run, the map sits at zoom level 15.
        assertEquals(15, map.getZoomLevel());
        choose((Spinner) activity.findViewById(R.id.dataSetPicker), "Indoor Pools");
        waitForPlaces("Toronto's pools", TOR_POOL);
        // Changing the data set reloads the places, and afterwards no location listener is left.
        assertTrue(gps.getLocationUpdateListeners().isEmpty());

        choose((Spinner) activity.findViewById(R.id.availableRegionsPicker), "Hamilton");
        waitForPlaces("Hamilton's cooling centres", Arrays.asList("Hamilton City Hall: 71 Main St. W. Open 8:30-16:30.",
                "Hamilton Public Library - Central: 55 York Blvd. Open 9:00-20:00."));
        // They lie 0.0031 degrees apart north to south, 0.0005 east to west: the view spans both.
        assertTrue(map.getBoundingBox().getLatitudeSpanE6() >= 3100 && map.getBoundingBox().getLongitudeSpanE6() >= 500);
        app.pause().stop().destroy(); // the map's tile threads end with its window
    }

    @Test
    public void settingsUnitMapChoiceAboutPrivacyAndClose() {
        startDashboard();
        // The Dashboard starts in Celsius; converting -2 °C gives -2 × 9 / 5 + 32 = 28.4, which is
        // shown as the 28 °F checked at the end.
        assertEquals("-2° C", Ui.text(root, R.id.temperatureLabel) + " " + Ui.text(root, R.id.temperatureUnit));
        root.findViewById(R.id.settings).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View settings = dialog.getWindow().getDecorView();
        CacheHelper cache = CacheHelper.getInstance(activity);

        // The unit toggle takes effect on the Dashboard only after the dialog closes.
        settings.findViewById(R.id.t_unit).performClick();
        settings.findViewById(R.id.open_street__map).performClick();
        // Each map choice is stored at once on click, so the cache reflects it without closing the
        // settings.
        assertEquals(CacheHelper.OPENSTREET, cache.getSettingsMap());
        settings.findViewById(R.id.standard_map).performClick();
        assertEquals(CacheHelper.STANDARD, cache.getSettingsMap());

        settings.findViewById(R.id.setting_about).performClick();
        Ui.waitFor("the About page", () -> Ui.shown(settings, R.id.setting_title));
        assertEquals("About", Ui.text(settings, R.id.setting_title));
        // The version line shows only on the About page; the Privacy page below hides it.
        assertTrue(Ui.shown(settings, R.id.about_version));
        assertTrue(Ui.text(settings, R.id.about_version).startsWith("Heat Health v"));
        assertEquals(Constants.ABOUT_URL, shadowOf((WebView) settings.findViewById(R.id.detail_webView)).getLastLoadedUrl());
        // Back returns to the settings list, where the page title is hidden.
        settings.findViewById(R.id.settings_back).performClick();
        Ui.waitFor("the About page to close", () -> !Ui.shown(settings, R.id.setting_title));

        settings.findViewById(R.id.setting_privacy).performClick();
        Ui.waitFor("the Privacy page", () -> Ui.shown(settings, R.id.setting_title));
        assertEquals("Privacy", Ui.text(settings, R.id.setting_title));
        assertFalse(Ui.shown(settings, R.id.about_version));
        assertEquals(Constants.PRIVACY_URL, shadowOf((WebView) settings.findViewById(R.id.detail_webView)).getLastLoadedUrl());

        settings.findViewById(R.id.close_button).performClick();
        // Closing dismisses the dialog, and the Dashboard then shows the temperature in the unit
        // chosen above.
        Ui.waitFor("the settings to close", () -> !dialog.isShowing());
        assertEquals("28° F", Ui.text(root, R.id.temperatureLabel) + " " + Ui.text(root, R.id.temperatureUnit));
    }
}
