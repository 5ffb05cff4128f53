/*
 * Shared constants: numeric kinds, preference names, the log tag and format strings for data
 * endpoints. BASE_URL and BaseProductionServicesURL can be overridden through JVM system
 * properties and otherwise use built-in defaults. Every BASE_URL endpoint is concatenated once
 * when the class initializes, so assigning BASE_URL later leaves them unchanged. The %s
 * placeholders take values in the order they appear in each string.
 */
package ca.valvinor.heathealth;

public class Constants {

    public final static int TEMP = 1;
    public final static int AQHI = 2;
    public final static int GENERAL = 3;
    public final static int COMBINED = 4;

    public static String GCMSenderID = "YOUR_GCM_SENDER_ID";
    public static String PreferencesAppVersion = "AppVersion";
    public static String PreferencesGCMRegistrationID = "GCMRegistrationID";

    public static final String LogTag = "WeatherActive";

    public final static int ConnectionFailureResolutionRequestFailureCode = 9000;

    /**
     * Relative path with no host; the placeholders are the device ID, then the device token.
     */
    public static String REGISTER_PUSH_NOTIFICATION
            = "account/register-for-push-notifications?devicePlatform=Android&deviceID=%s&deviceToken=%s";

    /**
     * Read from the heathealth.baseUrl system property at class initialization. It ends with a
     * slash, so the appended file names below form full paths.
     */
    public static String BASE_URL = System.getProperty("heathealth.baseUrl", "http://app.example/opendata/pnm/");

    /**
     * The first placeholder is the v parameter; the AQHI and TEMP site lists differ only in
     * site_type.
     */
    public static String AQHI_REGIONS = BASE_URL + "wx_sites.json?v=%s&site_type=AQHI";

    public static String WEATHER_REGIONS = BASE_URL + "wx_sites.json?v=%s&site_type=TEMP";

    public static String VERSION = "1.00";

    public static String TEMP_FORECAST = BASE_URL + "wx_temp_fcst.json?v=%s&site_cd=%s";

    public static String TEMP_OBSERVATION = BASE_URL + "wx_temp_obs.json?v=%s&site_cd=%s";

    public static String CHECK_SUM = BASE_URL + "wx_chk.json?v=%s";

    public static String OPEN_MAP = BASE_URL + "wx_osm_url.json";

    public static String DISABLE_APP = BASE_URL + "wx_msg.json?v=%s";

    public static String CHECK_REGIONS = BASE_URL + "last_update_region.json?v=%s";

    public static String REGIONS = BASE_URL + "regions.json?v=%s";

    /**
     * Takes v, then rcd; the geosite forms below add dcd as a third placeholder.
     */
    public static String CHECK_DATASETS = BASE_URL + "last_update_dataset.json?v=%s&rcd=%s";

    public static String GET_DATASETS = BASE_URL + "datasets.json?v=%s&rcd=%s";

    public static String CHECK_GEO_SITES = BASE_URL + "last_update_geosite.json?v=%s&rcd=%s&dcd=%s";

    public static String GET_GEO_SITES = BASE_URL + "geosites.json?v=%s&rcd=%s&dcd=%s";

    public static String AQHI_ALERT = BASE_URL + "wx_aqhi_alert.json?v=%s";

    public static String TEMP_ALERT = BASE_URL + "wx_temp_alert.json?v=%s";

    // getting text
    public static String SHARE_GENERAL_TEXT = BASE_URL + "wx_social_general.json?v=%s";

    public static String SHARE_TEMP_TEXT = BASE_URL + "wx_social_temp.json?v=%s";

    public static String SHARE_AQHI_TEXT = BASE_URL + "wx_social_aqhi.json?v=%s";

    public static String SHARE_COMBINE_TEXT = BASE_URL + "wx_social_combined.json?v=%s";

    public static String AQHI_REGION = BASE_URL + "wx_aqhi.json?v=%s&site_cd=%s";

    /**
     * Same override pattern through heathealth.servicesUrl. The relative paths below are not
     * joined to it here.
     */
    public static final String BaseProductionServicesURL = System.getProperty("heathealth.servicesUrl", "http://203.0.113.10:8277/weatherserv/api/");

    public static String HEAT_ALERT_SUBSCRIPTION
            = "heat-alerts/subscriptions?deviceID=%s&devicePlatform=Android";

    /**
     * Adds a third placeholder for regionCodes after the device ID.
     */
    public static String HEAT_ALERT_REGION_SUBSCRIPTION
            = "heat-alerts/subscriptions?deviceID=%s&devicePlatform=Android&regionCodes=%s";

    public static String GEO_DATASET  = "geo/dataSets";

    /**
     * Takes the region, then the dataset.
     */
    public static String GEO_DATASET_REGION = "geo/data?region=%s&dataSet=%s";

    public static String WEATHER_REGION = "weather/data?region=%s";

    // info page url
    public static String CONTENT_URL = "CONTENT";

    public static String AQHI_INFO_URL = "file:///android_asset/html/AQHIInfoPage.html";

    public static String WEATHER_INFO_URL = "file:///android_asset/html/TempInfoPage.html";

    public static String ABOUT_URL = "file:///android_asset/html/aboutPage.html";

    public static String PRIVACY_URL = "file:///android_asset/html/privacy.html";
}
