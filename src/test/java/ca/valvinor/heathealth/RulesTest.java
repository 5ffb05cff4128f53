/*
 * Checks the app's rules by calling CacheHelper, TimeHelper, ServiceLocator, the cancellation
 * token and the common service directly, without going through taps. Most tests drive one
 * CacheHelper instance: a setter or loader writes state, and the test reads it back through the
 * display and lookup methods. The dashboard test starts MainActivity and waits for its first load,
 * then reaches into the Dashboard fragment by reflection to swap the weather data and re-run the
 * tip selection. The service tests rely on every service already being registered in
 * ServiceLocator before the test starts. The last step of the locator test empties that registry.
 */
package ca.valvinor.heathealth;

import static org.junit.Assert.*;

import android.content.Context;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import bolts.Task;
import ca.valvinor.heathealth.activity.MainActivity;
import ca.valvinor.heathealth.domain.Alerts;
import ca.valvinor.heathealth.domain.Region;
import ca.valvinor.heathealth.domain.Regions;
import ca.valvinor.heathealth.domain.Temperature;
import ca.valvinor.heathealth.domain.Tip;
import ca.valvinor.heathealth.domain.UnitKind;
import ca.valvinor.heathealth.domain.WeatherData;
import ca.valvinor.heathealth.infrastructure.AsyncTaskCancellationToken;
import ca.valvinor.heathealth.infrastructure.CancellationToken;
import ca.valvinor.heathealth.services.AirQualityService;
import ca.valvinor.heathealth.services.CommonService;
import ca.valvinor.heathealth.services.DebugService;
import ca.valvinor.heathealth.services.GeoService;
import ca.valvinor.heathealth.services.HeatAlertService;
import ca.valvinor.heathealth.services.LocationService;
import ca.valvinor.heathealth.services.ServiceLocator;
import ca.valvinor.heathealth.services.TipService;
import ca.valvinor.heathealth.services.WeatherService;

/** The rules the jobs rest on, called directly on the app's classes. */
@RunWith(HeatRunner.class)
public class RulesTest {

    /**
     * The application context from Robolectric, which both CacheHelper and the common service
     * calls need.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Obtained through CacheHelper.getInstance, so each test reads and writes the same cache
     * object the app's code uses.
     */
    private final CacheHelper cache = CacheHelper.getInstance(context);

    @Test
    public void checksumCharactersSetTheServerFlags() {
        // In the shared checksum, characters 2, 4, 8 and 16 are '1', and 12 and 14 are '0'. So all
        // four feature flags are on and the app stays enabled.
        cache.setChecksum("00101000100000001"); // the shared server's checksum
        assertArrayEquals(new boolean[] {true, true, true, true, false}, flags());

        // Each position lights exactly the flag at the same index of flags(): 2 is share, 4 is
        // alerts, 8 is tips and 16 is pan.
        int[] positions = {2, 4, 8, 16};
        for (int i = 0; i < positions.length; i++) {
            cache.setChecksum(checksum(positions[i]));
            boolean[] expected = new boolean[5];
            expected[i] = true;
            assertArrayEquals("char " + positions[i], expected, flags());
        }
        // Disabling needs both characters 12 and 14, as the three cases below show. Each
        // setChecksum call replaces the previous flags rather than adding to them.
        cache.setChecksum(checksum(12, 14));
        assertTrue("12 and 14 both set disable the app", cache.mDisable);
        cache.setChecksum(checksum(14));
        assertFalse("14 alone does not", cache.mDisable);
        cache.setChecksum(checksum(12));
        assertFalse("12 alone does not", cache.mDisable);

        // With "0010", index 2 is '1', so mShareOn is set. Reading positions 4, 8, 12, 14 and 16
        // past the end must not throw.
        cache.setChecksum("0010"); // too short: no crash, the flags read before the end are set
        assertTrue(cache.mShareOn);
    }

    @Test
    public void temperatureShowsInTheChosenUnit() {
        Temperature celsius = new Temperature(-2, UnitKind.Metric);
        Temperature fahrenheit = new Temperature(77, UnitKind.Imperial);

        // The unit defaults to Celsius, and a metric value is shown unconverted. The one-argument
        // form drops the unit letter, and the true flag appends it.
        assertEquals("C", cache.getDisplayTemperatureUnit());
        assertEquals("-2\u00b0", cache.getDisplayTemperature(celsius));
        // 77°F converts to 25°C. A null temperature shows a dash in place of the number, with or
        // without the unit.
        assertEquals("25\u00b0C", cache.getDisplayTemperature(fahrenheit, true));
        assertEquals("-\u00b0", cache.getDisplayTemperature(null));
        assertEquals("-\u00b0C", cache.getDisplayTemperature(null, true));

        // After switching the setting to Fahrenheit, -2°C becomes 28.4°F, shown as 28. An imperial
        // value passes through unchanged.
        cache.saveSettingsTemperature(true);
        assertEquals("F", cache.getDisplayTemperatureUnit());
        assertEquals("28\u00b0F", cache.getDisplayTemperature(celsius, true));
        assertEquals("77\u00b0", cache.getDisplayTemperature(fahrenheit));
        assertEquals("-\u00b0F", cache.getDisplayTemperature(null, true));

        // Conversion rounds to the nearest whole degree. 37°C is 98.6°F, giving 99, and 0°F is
        // -17.8°C, giving -18. At -40 both scales agree.
        assertEquals("99", CacheHelper.celsiusToFahrenheit(37));   // 98.6
        assertEquals("-40", CacheHelper.celsiusToFahrenheit(-40));
        assertEquals("-18", CacheHelper.fahrenheitToCelsius(0));   // -17.8
        assertEquals("1", CacheHelper.fahrenheitToCelsius(33));    // 0.56
    }

    @Test
    public void regionRulesPickTheNearestTheDefaultAndTheSubscribed() {
        // With no regions loaded, the lookup returns null. generateDefaultLocation then leaves no
        // previous region.
        assertNull("no regions yet", cache.findClosestRegion(at(43.65, -79.38)));
        cache.generateDefaultLocation();
        assertNull(cache.getPreviousRegion());

        Regions regions = new Regions();
        regions.regions = new ArrayList<>(Arrays.asList(
                region("OTT", 45.4215, -75.6972), region("TOR", 43.6532, -79.3832),
                region("HAM", 43.2557, -79.8711), region("LON", 42.9849, -81.2453),
                region("SUD", 46.4917, -80.9930)));
        cache.setRegions(regions);

        // Each lookup picks the region nearest the given point. A point north of every region
        // still falls to the nearest one, SUD.
        assertEquals("HAM", cache.findClosestRegion(at(43.26, -79.87)).getCode());
        assertEquals("OTT", cache.findClosestRegion(at(44.23, -76.49)).getCode()); // Kingston
        assertEquals("SUD", cache.findClosestRegion(at(48.0, -81.0)).getCode());
        // The overload takes a Region as the point and searches an explicit list. An empty list
        // gives null rather than throwing.
        assertEquals("TOR", cache.findClosestRegion(region("X", 43.85, -79.3), regions.regions).getCode());
        assertNull(cache.findClosestRegion(at(43.65, -79.38), new ArrayList<>()));

        // Once regions exist, the default location resolves to the TOR region.
        cache.generateDefaultLocation();
        assertEquals("TOR", cache.getPreviousRegion().getCode());

        // checkIfSub is true when any city code in the alert matches a subscribed region. The
        // unknown "XXX" is simply ignored.
        Alerts alert = new Alerts();
        alert.mCities = new ArrayList<>(Arrays.asList("XXX", "HAM"));
        assertTrue(cache.checkIfSub(alert));
        // Index 2 is HAM. Flipping its flag on the test's own list changes the result, so the
        // cache reads the same Region objects it was given.
        regions.regions.get(2).isSubscribed = false;
        assertFalse("HAM unsubscribed", cache.checkIfSub(alert));
        assertFalse(cache.checkIfSub(null));
    }

    @Test
    public void updateTimeIsRelativeUnderADayAndADateOver() {
        // A null region gives the placeholder " - ". A time five minutes back is reported in
        // relative words.
        assertEquals(" - ", cache.getTimeAgo(null));
        Region region = region("TOR", 0, 0);
        region.mDateTime = new java.util.Date(System.currentTimeMillis() - 5 * 60_000);
        assertEquals("5 minutes ago", cache.getTimeAgo(region));
        // An old timestamp is shown as a date in "MMM dd, yyyy" form.
        region.mDateTime = new GregorianCalendar(2015, Calendar.JULY, 20, 14, 5).getTime();
        assertEquals("Jul 20, 2015", cache.getTimeAgo(region));
        // 25 hours ago is already past the one-day limit. It therefore gets the date form,
        // computed here with the same pattern, rather than relative wording.
        region.mDateTime = new java.util.Date(System.currentTimeMillis() - 25 * 3600_000L);
        assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(region.mDateTime), cache.getTimeAgo(region));
    }

    @Test
    public void timeHelperRules() throws Exception {
        SimpleDateFormat seconds = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        java.util.Date stored = seconds.parse("2015-07-20 14:05:00");
        // needChange is true when nothing is stored, or when the new string is strictly later.
        // Equal times, earlier times and unparseable strings are all false.
        assertTrue("nothing stored yet", TimeHelper.needChange("2015-07-20 14:05:00", null));
        assertTrue(TimeHelper.needChange("2015-07-20 14:05:01", stored));
        assertFalse(TimeHelper.needChange("2015-07-20 14:05:00", stored));
        assertFalse(TimeHelper.needChange("2015-07-19 14:05:00", stored));
        assertFalse(TimeHelper.needChange("not a date", stored));

        // convertStringToTime needs seconds, so a minute-only string gives null.
        // convertStringToMinuteTime parses that string to the same instant.
        assertEquals(stored, TimeHelper.convertStringToTime("2015-07-20 14:05:00"));
        assertNull(TimeHelper.convertStringToTime("2015-07-20 14:05"));
        assertEquals(stored, TimeHelper.convertStringToMinuteTime("2015-07-20 14:05"));
        assertNull(TimeHelper.convertTimeToString(null));

        // isSameDate compares calendar days, so 23:59 and the next 00:00 differ. A string without
        // a time part does not match one with a time.
        assertTrue(TimeHelper.isSameDate("2015-07-20 00:00", "2015-07-20 23:59"));
        assertFalse(TimeHelper.isSameDate("2015-07-20 23:59", "2015-07-21 00:00"));
        assertFalse(TimeHelper.isSameDate("2015-07-20", "2015-07-20 10:00"));

        java.util.Date dec30 = new GregorianCalendar(2015, Calendar.DECEMBER, 30).getTime();
        // Adding 3 days to the 30th rolls into the next month and year. Offsets of 0 and -1 both
        // leave the day unchanged.
        assertEquals("Jan 02", TimeHelper.generateDate(dec30, 3));
        assertEquals("Dec 30", TimeHelper.generateDate(dec30, 0));
        assertEquals("Dec 30", TimeHelper.generateDate(dec30, -1));

        SimpleDateFormat minutes = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        long day = 24 * 3600_000L;
        // isLaterDate gives the sign relative to now at minute precision. A day back is negative,
        // the current minute is 0, and a day ahead is positive.
        assertTrue(TimeHelper.isLaterDate(minutes.format(new java.util.Date(System.currentTimeMillis() - day))) < 0);
        assertEquals(0, TimeHelper.isLaterDate(minutes.format(new java.util.Date())));
        assertTrue(TimeHelper.isLaterDate(minutes.format(new java.util.Date(System.currentTimeMillis() + day))) > 0);
    }

    @Test
    public void dashboardTipsFollowTheTemperatureBand() throws Exception {
        // Started like the app itself; the test waits until the Dashboard shows a temperature and
        // tips before reading its state.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        Ui.waitFor("the Dashboard", () -> !Ui.text(root, R.id.temperatureLabel).isEmpty()
                && !Ui.text(root, R.id.tipLabel).isEmpty());
        Fragment dashboard = activity.getSupportFragmentManager().findFragmentById(R.id.mainContentContainer);
        // _weatherData and mTipList are private fields of the Dashboard fragment, and hydrateTip
        // is a private method. Reflection lets the test set the temperature and re-run tip
        // selection without a new load.
        Field weather = field(dashboard, "_weatherData");
        Field tipList = field(dashboard, "mTipList");
        Method hydrateTip = dashboard.getClass().getDeclaredMethod("hydrateTip");
        hydrateTip.setAccessible(true);

        // The server's -2°C falls in the MODERATE band.
        assertTips("-2 C from the server", "MODERATE", tipList.get(dashboard));
        // The boundaries are traced here: 24 is still MODERATE, 25 starts HOT, 29 is still HOT,
        // and 30 starts VERY_HOT.
        int[] temperatures = {24, 25, 29, 30};
        String[] bands = {"MODERATE", "HOT", "HOT", "VERY_HOT"};
        for (int i = 0; i < temperatures.length; i++) {
            WeatherData data = new WeatherData();
            data._temperature = new Temperature(temperatures[i], UnitKind.Metric);
            weather.set(dashboard, data);
            hydrateTip.invoke(dashboard);
            assertTips(temperatures[i] + " C", bands[i], tipList.get(dashboard));
        }
    }

    @Test
    public void serviceLocatorHoldsOneOfEachService() throws Exception {
        // Bootstrapper (run by App) registered every service; each typed resolve finds its own.
        LocationService location = ServiceLocator.resolveLocationService();
        // Each typed resolve looks up its own service kind. Repeated resolves return the same
        // instance, as the assertSame shows.
        CommonService common = ServiceLocator.resolveCommonService();
        WeatherService weatherService = ServiceLocator.resolveWeatherService();
        AirQualityService air = ServiceLocator.resolveAirQualityService();
        HeatAlertService heat = ServiceLocator.resolveHeatAlertService();
        GeoService geo = ServiceLocator.resolveGeoService();
        DebugService debug = ServiceLocator.resolveDebugService();
        TipService tips = ServiceLocator.resolveTipService();
        assertNotNull(location);
        assertSame(tips, ServiceLocator.resolveTipService());

        // A second registration of a kind fails with "already registered" and keeps the first
        // instance. A null registration fails with IllegalArgumentException.
        IllegalStateException twice = assertThrows(IllegalStateException.class,
                () -> ServiceLocator.registerTipService(new TipService()));
        assertTrue(twice.getMessage().contains("already registered"));
        assertSame(tips, ServiceLocator.resolveTipService());
        assertThrows(IllegalArgumentException.class, () -> ServiceLocator.registerGeoService(null));

        // Clearing the private _Services map empties the registry, so any resolve then fails with
        // a message naming the missing kind. This step comes last in the test because nothing
        // resolves after it.
        Field services = ServiceLocator.class.getDeclaredField("_Services");
        services.setAccessible(true);
        ((Map<?, ?>) services.get(null)).clear();
        IllegalStateException none = assertThrows(IllegalStateException.class, ServiceLocator::resolveGeoService);
        assertEquals("No GeoService service registered", none.getMessage());
    }

    @Test
    public void cancellationNotifiesOnceAndCancelsTheOperation() {
        CancellationToken token = new AsyncTaskCancellationToken();
        int[] calls = {0, 0};
        // Each listener counts its own calls in the shared array.
        CancellationToken.OnCancelListener first = () -> calls[0]++;
        CancellationToken.OnCancelListener removed = () -> calls[1]++;
        token.registerObserver(first);
        // The same observer registered twice is still notified once. An unregistered observer is
        // never notified, and a second cancel sends no further notice.
        token.registerObserver(first);
        token.registerObserver(removed);
        token.unregisterObserver(removed);
        token.cancel();
        token.cancel();
        assertArrayEquals(new int[] {1, 0}, calls);

        CancellationToken screenToken = new AsyncTaskCancellationToken();
        // Cancelling the token passed to the operation ends its Task as cancelled, not faulted,
        // with a null result.
        Task<String> text = ServiceLocator.resolveCommonService().getDisableText(screenToken, context);
        screenToken.cancel();
        Ui.waitFor("the cancelled operation", text::isCompleted);
        assertTrue(text.isCancelled());
        assertFalse(text.isFaulted());
        assertNull(text.getResult());
    }

    @Test
    public void sharedChecksumLeavesTheAppEnabledAndDisableTextIsMsgId1() {
        CommonService common = ServiceLocator.resolveCommonService();
        // Setting mDisable first proves that the shared checksum, whose characters 12 and 14 are
        // both '0', clears it.
        cache.mDisable = true;
        Task<Void> checksum = common.checksum(null, context);
        Ui.waitFor("the checksum", checksum::isCompleted);
        assertFalse(checksum.isFaulted());
        assertFalse(cache.mDisable);

        Task<String> text = common.getDisableText(null, context);
        Ui.waitFor("the disable text", text::isCompleted);
        assertEquals("Weather Active is temporarily unavailable while we update our service. Please try again later.",
                text.getResult());
    }

    /**
     * Builds the allowed tip texts from one getRandomDailyTips call for the band. The check
     * therefore holds only if that call returns every tip the band can show. The displayed list
     * must hold exactly 5 tips, each from that set.
     */
    private static void assertTips(String when, String band, Object shown) {
        Set<String> all = new HashSet<>();
        for (Tip tip : new TipService().getRandomDailyTips(band)) {
            all.add(tip.getContent());
        }
        @SuppressWarnings("unchecked")
        List<Tip> tips = (List<Tip>) shown;
        assertEquals(5, tips.size());
        for (Tip tip : tips) {
            assertTrue(when + " should show " + band + " tips: " + tip.getContent(), all.contains(tip.getContent()));
        }
    }

    /**
     * Ordered to match the checksum positions 2, 4, 8 and 16, followed by the disable flag.
     */
    private boolean[] flags() {
        return new boolean[] {cache.mShareOn, cache.mAlertsOn, cache.mTipsOn, cache.mPanOn, cache.mDisable};
    }

    /**
     * Builds a 17-character string of '0' with '1' at each given index. An index above 16 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String checksum(int... ones) {
        char[] chars = "00000000000000000".toCharArray();
        for (int i : ones) {
            chars[i] = '1';
        }
        return new String(chars);
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Location at(double lat, double lon) {
        Location l = new Location("");
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    /**
     * The code doubles as the region's name, so lookups and alert city lists match on it.
     */
    private static Region region(String code, double lat, double lon) {
        Region r = new Region(code, code);
        r.lat = lat;
        r.lon = lon;
        return r;
    }
}
