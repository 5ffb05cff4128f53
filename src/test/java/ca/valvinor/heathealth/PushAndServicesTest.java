/*
 * Exercises push registration, heat-alert pushes and the service calls, made directly through
 * ServiceLocator against the shared backend that HeatRunner starts. Service results are Bolts
 * tasks, and each test passes them through await before reading them. Backend effects are checked
 * through the requests the backend logged and the state it stored, both shared with other tests,
 * so counts are taken per device id or as a before-and-after difference. Pushes go through the
 * broadcast receiver into GCMIntentService, and each one counts as done once the service lets its
 * wake lock go.
 */
package ca.valvinor.heathealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import bolts.Task;
import ca.valvinor.heathealth.activity.MainActivity;
import ca.valvinor.heathealth.domain.DashboardData;
import ca.valvinor.heathealth.domain.GeoEntity;
import ca.valvinor.heathealth.domain.HeatAlert;
import ca.valvinor.heathealth.domain.Region;
import ca.valvinor.heathealth.domain.RegionGeoDataSets;
import ca.valvinor.heathealth.domain.RegionSubscription;
import ca.valvinor.heathealth.domain.ServiceKind;
import ca.valvinor.heathealth.domain.UnitKind;
import ca.valvinor.heathealth.domain.errors.ServiceException;
import ca.valvinor.heathealth.infrastructure.NoConnectionException;
import ca.valvinor.heathealth.services.CommonService;
import ca.valvinor.heathealth.services.GCMIntentService;
import ca.valvinor.heathealth.services.LocationService;
import ca.valvinor.heathealth.services.ServiceLocator;

/** Jobs 12 (push registration and heat-alert pushes) and 13 (service calls no screen reaches). */
@RunWith(HeatRunner.class)
public class PushAndServicesTest {

    /**
     * The title and description become the notification's title and text in the push test.
     */
    private static final String HEAT_ALERT_JSON =
            "{\"numLevels\": 3, \"level\": 2, \"title\": \"Heat Warning\", \"description\": \"Stay cool, drink water.\"}";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** A device id of this test's own, so the shared backend's state of other tests is left alone. */
    private String useDeviceId(String deviceId) {
        // Setting ANDROID_ID before the app's calls is what lets the backend's records and logged
        // requests be looked up under this id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        return deviceId;
    }

    private static <T> Task<T> await(Task<T> task) {
        Ui.waitFor("the service call", task::isCompleted);
        return task;
    }

    private static long requestsFor(String deviceId, String path) {
        return HeatRunner.BACKEND.requests().stream()
                .filter(r -> r.contains(path) && r.contains("deviceID=" + deviceId + "&")).count();
    }

    private static long geoDataRequests() {
        // Counts the geo-data requests for Toronto in the shared log; the offline check compares
        // this count before and after.
        return HeatRunner.BACKEND.requests().stream().filter(r -> r.contains("/geo/data?region=TOR&")).count();
    }

    /**
     * These are Toronto's coordinates, which the comma-locale test expects as 43.653200 and
     * -79.383200 in the dashboard query.
     */
    private static Region tor() {
        Region region = new Region("TOR", "Toronto");
        region.lat = 43.6532;
        region.lon = -79.3832;
        return region;
    }

    @Test
    public void startSendsPushTokenOnceAndSecondStartSendsNone() {
        String deviceId = useDeviceId("push-start-device");
        SharedPreferences preferences = app.getSharedPreferences(CacheHelper.SETTINGS, 0);

        // The first start registers for push, keeps the registration id in the settings
        // preferences and sends the token to the backend once.
        Robolectric.buildActivity(MainActivity.class).setup();
        Ui.waitFor("the registration id kept", () -> preferences.contains(Constants.PreferencesGCMRegistrationID));
        // The expected token is the package name and the sender id joined by a colon.
        String token = app.getPackageName() + ":" + Constants.GCMSenderID;
        assertEquals(token, preferences.getString(Constants.PreferencesGCMRegistrationID, null));
        assertEquals(token, HeatRunner.BACKEND.pushToken(deviceId));
        assertEquals(1, requestsFor(deviceId, "register-for-push-notifications"));

        // A second start, with the id already kept, sends no new registration, so the count stays
        // at one.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.waitFor("the second Dashboard", () -> !Ui.text(second.getWindow().getDecorView(), R.id.temperatureLabel).isEmpty());
        assertEquals(1, requestsFor(deviceId, "register-for-push-notifications"));
    }

    /**
     * Broadcasts a push as GCM does; the receiver must hand it to GCMIntentService, which is then
     * run until it lets the wake lock go.
     */
    private void deliverPush(Intent push) {
        // The intent carries the action a GCM push is broadcast with.
        app.sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE"));
        // Idling delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, GCMIntentService.class), started.getComponent());
        // The receiver must hold a wake lock while it hands the push to the service.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // Robolectric does not run started services by itself, so the service is built with the
        // started intent and given one start command.
        Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
        // The push counts as handled once the wake lock is released.
        Ui.waitFor("the push handled", () -> !wakeLock.isHeld());
    }

    @Test
    public void heatAlertPushBecomesNotificationThatOpensApp() {
        deliverPush(new Intent().putExtra("regionCode", "TOR").putExtra("heatAlert", HEAT_ALERT_JSON));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("Heat Warning", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Stay cool, drink water.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must open MainActivity through an activity PendingIntent.
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushWithoutHeatAlertOrWithBadJsonPostsNothing() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // A push without a heatAlert extra, such as a plain message, posts nothing.
        deliverPush(new Intent().putExtra("regionCode", "TOR").putExtra("message", "hello"));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // Truncated JSON posts nothing either, but leaves a log line under the app's tag saying
        // the push could not be parsed.
        deliverPush(new Intent().putExtra("regionCode", "TOR").putExtra("heatAlert", "{\"numLevels\": 3, \"level\""));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("WeatherActive").stream()
                .anyMatch(log -> log.msg.startsWith("Could not parse heat alert push message")));
    }

    @Test
    public void dashboardDataForRegionWithAndWithoutHeatAlert() throws Exception {
        Task<DashboardData> task = await(ServiceLocator.resolveCommonService().getDashboardData(tor(), null, app));
        assertNull(task.getError());
        DashboardData data = task.getResult();
        // Every service kind is expected to resolve to Toronto as its closest region.
        for (ServiceKind kind : ServiceKind.values()) {
            assertEquals(kind.name(), "TOR", data.getClosestRegions().get(kind).getCode());
        }
        assertEquals(-2, data.getTemperature().getValue());
        assertEquals(UnitKind.Metric, data.getTemperature().getUnit());
        // The AQHI observation keeps its decimal value, 4.3, and its timestamp is compared in
        // epoch milliseconds.
        assertEquals(4.3, data.getCurrentAQHIObservation().getValue(), 1e-9);
        assertEquals(OffsetDateTime.parse("2026-12-17T14:00:00-05:00").toInstant().toEpochMilli(),
                data.getCurrentAQHIObservation().getTimestamp().getTime());
        HeatAlert alert = data.getActiveHeatAlert();
        assertEquals("Heat Warning", alert.getTitle());
        assertEquals(2, alert.getLevel());
        assertEquals(3, alert.getNumLevels());
        assertTrue(alert.getDescription().startsWith("Heat warning in effect for Toronto"));

        Region sudbury = new Region("SUD", "Greater Sudbury");
        sudbury.lat = 46.4917;
        sudbury.lon = -80.9930;
        // Sudbury answers with -14 and no active heat alert, which the data reports through
        // hasActiveHeatAlert.
        data = await(ServiceLocator.resolveCommonService().getDashboardData(sudbury, null, app)).getResult();
        assertEquals("SUD", data.getClosestRegions().get(ServiceKind.HeatAlerts).getCode());
        assertEquals(-14, data.getTemperature().getValue());
        assertFalse(data.hasActiveHeatAlert());
    }

    @Test
    public void dashboardQueryHasDecimalPointsInCommaLocale() {
        String query = "dashboard?lat=43.653200&long=-79.383200";
        // The backend's request log is shared, so the check counts matching requests before and
        // after instead of expecting exactly one.
        long before = HeatRunner.BACKEND.requests().stream().filter(r -> r.endsWith(query)).count();
        Locale locale = Locale.getDefault();
        // In a French locale the default decimal separator is a comma; the query must still carry
        // points, and the locale is restored in finally so later tests are not affected.
        Locale.setDefault(Locale.FRANCE);
        try {
            await(ServiceLocator.resolveCommonService().getDashboardData(tor(), null, app));
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(before + 1, HeatRunner.BACKEND.requests().stream().filter(r -> r.endsWith(query)).count());
    }

    @Test
    public void geoDataSetsAndPlacesOfRegion() {
        // A started MainActivity is passed as the context for the geo-service calls.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        List<RegionGeoDataSets> available = await(ServiceLocator.resolveGeoService().getAvailableGeoData(null, activity)).getResult();
        // There are five regions with datasets; Toronto comes first, and its first dataset, COOL,
        // has the friendly name Cooling Centres.
        assertEquals(5, available.size());
        RegionGeoDataSets toronto = available.get(0);
        assertEquals("TOR", toronto.getRegion().getCode());
        assertEquals(43.6532, toronto.getRegion().lat, 1e-9);
        assertEquals("COOL", toronto.getDataSets().get(0).getName());
        assertEquals("Cooling Centres", toronto.getDataSets().get(0).getNameFriendly());
        assertEquals("Indoor Pools", toronto.getDataSets().get(1).getNameFriendly());

        // Toronto's COOL dataset holds three places, the first with the name, description and
        // coordinates checked below.
        List<GeoEntity> places = await(ServiceLocator.resolveGeoService().getGeoDataSet(tor(), "COOL", null, activity)).getResult();
        assertEquals(3, places.size());
        GeoEntity metroHall = places.get(0);
        assertEquals("Metro Hall", metroHall._name);
        assertEquals("55 John St. Open 8:00-20:00.", metroHall._description);
        assertEquals(43.6465, metroHall._latitude, 1e-9);
        assertEquals(-79.39, metroHall._longitude, 1e-9);
    }

    @Test
    public void heatAlertSubscriptionsAreStoredAndReadBack() {
        String deviceId = useDeviceId("push-subscriptions-device");
        Region ott = new Region("OTT", "Ottawa");
        Region ham = new Region("HAM", "Hamilton");
        List<RegionSubscription> wanted = Arrays.asList(new RegionSubscription(tor(), true),
                new RegionSubscription(ham, false), new RegionSubscription(ott, true));

        // Only the subscriptions flagged true, TOR and OTT, end up stored for this device; HAM,
        // sent as false, does not.
        Task<Object> stored = await(ServiceLocator.resolveHeatAlertService().storeRegionSubscriptions(wanted, null, app));
        assertNull(stored.getError());
        assertEquals(Set.of("TOR", "OTT"), HeatRunner.BACKEND.subscribedRegions(deviceId));

        List<RegionSubscription> read = await(ServiceLocator.resolveHeatAlertService().getHeatAlertRegionSubscriptions(null, app)).getResult();
        Map<String, Boolean> flags = new HashMap<>();
        read.forEach(s -> flags.put(s.getRegion().getCode(), s.isSubscribed()));
        // Reading back lists all five regions with a flag each: the two stored ones are true, and
        // HAM, LON and SUD are false.
        assertEquals(Map.of("TOR", true, "OTT", true, "HAM", false, "LON", false, "SUD", false), flags);
    }

    @Test
    public void serviceCallFailsOnUnknownCodeAndWithoutConnection() {
        Region nowhere = new Region("XXX", "Nowhere");
        Task<List<GeoEntity>> unknown = await(ServiceLocator.resolveGeoService().getGeoDataSet(nowhere, "COOL", null, app));
        // An unknown region code fails the task with a ServiceException rather than returning an
        // empty list.
        assertTrue(unknown.isFaulted());
        assertTrue(unknown.getError() instanceof ServiceException);

        long before = geoDataRequests();
        // With no active network the call fails with NoConnectionException, and the unchanged
        // request count shows that no request reached the backend.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Task<List<GeoEntity>> offline = await(ServiceLocator.resolveGeoService().getGeoDataSet(tor(), "COOL", null, app));
        assertTrue(offline.isFaulted());
        assertTrue(offline.getError() instanceof NoConnectionException);
        assertEquals(before, geoDataRequests());
    }

    /** Regions, datasets and places answered by an error object instead of an array: null and a toast. */
    @Test
    public void listAnsweredByErrorObjectGivesNullAndToast() throws Exception {
        // Port 0 lets the system pick a free port; every path answers 200 with an error object
        // instead of a JSON array.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "{\"error\":\"Unknown region\"}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/", regions = Constants.REGIONS;
        String datasets = Constants.GET_DATASETS, geosites = Constants.GET_GEO_SITES;
        // The endpoint constants are static fields that the runner does not reset between tests,
        // so the old values are kept and put back in finally.
        Constants.REGIONS = base + "r?%s";
        Constants.GET_DATASETS = base + "d?%s%s";
        Constants.GET_GEO_SITES = base + "geo?%s%s%s";
        try {
            CommonService service = ServiceLocator.resolveCommonService();
            for (Task<?> task : Arrays.asList(service.getRegions(null, app), service.getDatasets(null, app, "TOR"),
                    service.getGeosites(null, app, "TOR", "COOL"))) {
                // Each call completes without an error but with a null result.
                assertNull(await(task).getError());
                assertNull(task.getResult());
            }
            // Each of the three calls shows one toast.
            assertEquals(3, ShadowToast.shownToastCount());
        } finally {
            Constants.REGIONS = regions;
            Constants.GET_DATASETS = datasets;
            Constants.GET_GEO_SITES = geosites;
            server.stop(0);
        }
    }

    /** Amazon: no cached fix waits for the first one; BlackBerry: location off fails the task. */
    @Test
    public void amazonAndBlackberryLocationWithoutCachedFix() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowBuild.setManufacturer("Amazon");
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The location task is created before any fix exists, so it can only complete with the fix
        // simulated next.
        Task<Location> amazon = new LocationService(app).getLatestUserLocation();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(43.65);
        shadowOf(manager).simulateLocation(fix);
        // The task resolves to the simulated network fix, at latitude 43.65.
        assertEquals(43.65, await(amazon).getResult().getLatitude(), 1e-9);

        ShadowBuild.setBrand("BlackBerry");
        // With location turned off and this brand set, the task is already faulted when returned,
        // so it is not awaited.
        shadowOf(manager).setLocationEnabled(false);
        assertTrue(new LocationService(app).getLatestUserLocation().isFaulted());
    }
}
