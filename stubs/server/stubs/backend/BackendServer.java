/*
 * Stand-in for the app's backend (the real one cannot be had). A small HTTP server, bound to
 * 127.0.0.1, that serves both bases the app reads:
 *   /opendata/pnm/...      (Constants.BASE_URL, the "...json" files)
 *   /weatherserv/api/...   (Constants.BaseProductionServicesURL, the web API)
 * Its data comes from a JSON file read once at start (default stubs/data/backend.json); every
 * answer is computed from the request's parameters. Heat-alert subscriptions and push tokens
 * live in memory. The app is pointed at it with the system properties
 *   -Dheathealth.baseUrl=http://127.0.0.1:PORT/opendata/pnm/
 *   -Dheathealth.servicesUrl=http://127.0.0.1:PORT/weatherserv/api/
 * Command line: java -Dbackend.port=8277 stubs.backend.BackendServer [data-file]
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {

    public static final String DATA_BASE_PATH = "/opendata/pnm/";
    public static final String SERVICES_BASE_PATH = "/weatherserv/api/";
    public static final int DEFAULT_PORT = 8277;
    public static final String DEFAULT_DATA_FILE = "stubs/data/backend.json";

    /** Service kinds of the dashboard's closestRegions, as the app's ServiceKind enum names them. */
    private static final String[] SERVICE_KINDS = {"Weather", "AQHI", "HeatAlerts", "Geo"};

    private final HttpServer http;
    private final ExecutorService executor;
    private final Path dataFile;

    // Data, read once at start and never changed afterwards.
    private final JSONObject data;
    private final List<JSONObject> regions;
    private final List<JSONObject> datasets;
    private final List<JSONObject> tempSites;
    private final List<JSONObject> aqhiSites;

    // State kept in memory.
    private final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private final AtomicInteger registrations = new AtomicInteger();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());

    // =============================================================================================
    // Start / stop
    // =============================================================================================

    /** Starts a server on 127.0.0.1:port (0 = any free port) serving the given data file. */
    public static BackendServer start(int port, Path dataFile) throws IOException {
        return new BackendServer(port, dataFile);
    }

    /** Starts a server with the default data file (system property backend.data, else stubs/data/backend.json). */
    public static BackendServer start(int port) throws IOException {
        return start(port, defaultDataFile());
    }

    public static Path defaultDataFile() {
        return Paths.get(System.getProperty("backend.data", DEFAULT_DATA_FILE));
    }

    private BackendServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        String text = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
        try {
            data = new JSONObject(text);
            regions = objects(data.getJSONArray("regions"));
            datasets = objects(data.getJSONArray("datasets"));
            tempSites = objects(data.getJSONArray("tempSites"));
            aqhiSites = objects(data.getJSONArray("aqhiSites"));
            data.getString("checksum");
            data.getJSONArray("messages");
            data.getString("osmURL");
            data.getJSONObject("lastUpdate");
            data.getJSONObject("share");
        } catch (JSONException e) {
            throw new IOException("Bad backend data file " + dataFile + ": " + e.getMessage(), e);
        }

        AtomicInteger threads = new AtomicInteger();
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-" + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Stops the server; calls in progress get at most a second to finish. */
    public void stop() {
        http.stop(1);
        executor.shutdownNow();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Value for -Dheathealth.baseUrl (Constants.BASE_URL). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + DATA_BASE_PATH;
    }

    /** Value for -Dheathealth.servicesUrl (Constants.BaseProductionServicesURL). */
    public String servicesUrl() {
        return "http://127.0.0.1:" + port() + SERVICES_BASE_PATH;
    }

    public Path dataFile() {
        return dataFile;
    }

    // =============================================================================================
    // State, for tests
    // =============================================================================================

    /** deviceID -> last push token registered by it. */
    public Map<String, String> pushTokens() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(pushTokens));
    }

    public String pushToken(String deviceID) {
        return pushTokens.get(deviceID);
    }

    /** Number of successful push-token registrations (repeats included). */
    public int registrationCount() {
        return registrations.get();
    }

    /** Region codes the device is subscribed to for heat alerts (empty if none stored). */
    public Set<String> subscribedRegions(String deviceID) {
        Set<String> s = subscriptions.get(deviceID);
        return s == null ? Collections.emptySet() : s;
    }

    /** Every request served so far, as "METHOD /path?query". */
    public List<String> requests() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    // =============================================================================================
    // Command line
    // =============================================================================================

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("backend.port", DEFAULT_PORT);
        Path file = args.length > 0 ? Paths.get(args[0]) : defaultDataFile();
        BackendServer server = start(port, file);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "backend-stop"));
        System.out.println("BackendServer on 127.0.0.1:" + server.port() + " data " + file.toAbsolutePath());
        System.out.println("  -Dheathealth.baseUrl=" + server.baseUrl());
        System.out.println("  -Dheathealth.servicesUrl=" + server.servicesUrl());
    }

    // =============================================================================================
    // Dispatch
    // =============================================================================================

    /** An answer: status and JSON body. */
    private record Reply(int status, String body) {
        static Reply ok(Object json) {
            return new Reply(200, json.toString());
        }
    }

    /** Ends a request with an error status. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static Fail notFound(String message) {
        return new Fail(404, message);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery();
        String line = method + " " + path + (query != null ? "?" + query : "");
        requestLog.add(line);

        Reply reply;
        try (InputStream in = ex.getRequestBody()) {
            in.readAllBytes();
            Map<String, String> params = parseQuery(query);
            if (path.startsWith(DATA_BASE_PATH)) {
                reply = dataFile(method, path.substring(DATA_BASE_PATH.length()), params);
            } else if (path.startsWith(SERVICES_BASE_PATH)) {
                reply = service(method, path.substring(SERVICES_BASE_PATH.length()), params);
            } else {
                throw notFound("No such path " + path);
            }
        } catch (Fail f) {
            reply = new Reply(f.status, error(f.getMessage()));
        } catch (RuntimeException | JSONException e) {
            reply = new Reply(500, error(e.toString()));
        }

        System.out.println("[backend] " + line + " -> " + reply.status());
        byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("error", message).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /** Files under Constants.BASE_URL; all are GET. */
    private Reply dataFile(String method, String name, Map<String, String> p) throws JSONException {
        requireMethod(method, "GET");
        switch (name) {
            case "wx_chk.json":
                return Reply.ok(array(new JSONObject().put("checksum", data.getString("checksum"))));
            case "wx_msg.json":
                return Reply.ok(data.getJSONArray("messages"));
            case "wx_osm_url.json":
                return Reply.ok(array(new JSONObject().put("osmURL", data.getString("osmURL"))));
            case "last_update_region.json":
                return Reply.ok(array(new JSONObject().put("regionLastUpdateTimestamp", lastUpdate("regions"))));
            case "regions.json":
                return Reply.ok(regionsList());
            case "last_update_dataset.json":
                region(required(p, "rcd"));
                return Reply.ok(array(new JSONObject().put("datasetLastUpdateTimestamp", lastUpdate("datasets"))));
            case "datasets.json":
                return Reply.ok(datasetsOf(region(required(p, "rcd"))));
            case "last_update_geosite.json":
                region(required(p, "rcd"));
                dataset(required(p, "dcd"));
                return Reply.ok(array(new JSONObject().put("geositeLastUpdateTimestamp", lastUpdate("geosites"))));
            case "geosites.json":
                return Reply.ok(geosites(region(required(p, "rcd")), dataset(required(p, "dcd"))));
            case "wx_sites.json":
                return Reply.ok(sitesList(required(p, "site_type")));
            case "wx_temp_obs.json":
                return Reply.ok(array(site(tempSites, "TEMP", required(p, "site_cd")).getJSONObject("observation")));
            case "wx_temp_fcst.json":
                return Reply.ok(site(tempSites, "TEMP", required(p, "site_cd")).getJSONArray("forecast"));
            case "wx_aqhi.json":
                return Reply.ok(array(site(aqhiSites, "AQHI", required(p, "site_cd")).getJSONObject("aqhi")));
            case "wx_temp_alert.json":
                return Reply.ok(alertFile("heatAlert"));
            case "wx_aqhi_alert.json":
                return Reply.ok(alertFile("aqhiAlert"));
            case "wx_social_temp.json":
                return Reply.ok(shareText("temp"));
            case "wx_social_aqhi.json":
                return Reply.ok(shareText("aqhi"));
            case "wx_social_general.json":
                return Reply.ok(shareText("general"));
            case "wx_social_combined.json":
                return Reply.ok(shareText("combined"));
            default:
                throw notFound("No such file " + name);
        }
    }

    /** Web API under Constants.BaseProductionServicesURL. */
    private Reply service(String method, String name, Map<String, String> p) throws JSONException {
        switch (name) {
            case "dashboard":
                requireMethod(method, "GET");
                return Reply.ok(dashboard(coordinate(p, "lat"), coordinate(p, "long")));
            case "heat-alerts/subscriptions": {
                requireMethod(method, "GET", "POST");
                String deviceID = required(p, "deviceID");
                if (method.equals("POST")) {
                    Set<String> codes = new LinkedHashSet<>();
                    for (String code : p.getOrDefault("regionCodes", "").split(",")) {
                        code = code.trim();
                        if (!code.isEmpty()) {
                            codes.add(region(code).getString("regionCode"));
                        }
                    }
                    subscriptions.put(deviceID, Collections.unmodifiableSet(codes));
                }
                return Reply.ok(subscriptionList(deviceID));
            }
            case "geo/dataSets":
                requireMethod(method, "GET");
                return Reply.ok(geoDataSets());
            case "geo/data": {
                requireMethod(method, "GET");
                JSONObject region = region(required(p, "region"));
                return Reply.ok(geosites(region, dataset(required(p, "dataSet"))));
            }
            case "account/register-for-push-notifications": {
                requireMethod(method, "POST");
                String deviceID = required(p, "deviceID");
                String token = required(p, "deviceToken");
                pushTokens.put(deviceID, token);
                registrations.incrementAndGet();
                return Reply.ok(new JSONObject());
            }
            default:
                throw notFound("No such service " + name);
        }
    }

    // =============================================================================================
    // Answers
    // =============================================================================================

    private JSONArray regionsList() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject r : regions) {
            out.put(new JSONObject()
                    .put("regionId", r.getInt("regionId"))
                    .put("regionName", r.getString("regionName"))
                    .put("regionCode", r.getString("regionCode"))
                    .put("lat", r.getDouble("lat"))
                    .put("lon", r.getDouble("lon")));
        }
        return out;
    }

    /** A region as the web API writes it: {code, name, lat, lon}. */
    private static JSONObject regionDTO(JSONObject r) throws JSONException {
        return new JSONObject()
                .put("code", r.getString("regionCode"))
                .put("name", r.getString("regionName"))
                .put("lat", r.getDouble("lat"))
                .put("lon", r.getDouble("lon"));
    }

    private JSONArray sitesList(String siteType) throws JSONException {
        List<JSONObject> sites = switch (siteType) {
            case "TEMP" -> tempSites;
            case "AQHI" -> aqhiSites;
            default -> throw notFound("Unknown site_type '" + siteType + "'");
        };
        JSONArray out = new JSONArray();
        for (JSONObject s : sites) {
            out.put(new JSONObject()
                    .put("code", s.getString("code"))
                    .put("name", s.getString("name"))
                    .put("lat", s.getDouble("lat"))
                    .put("lon", s.getDouble("lon")));
        }
        return out;
    }

    /** Datasets that have places in the region: [{datasetCode, datasetName}]. */
    private JSONArray datasetsOf(JSONObject region) throws JSONException {
        JSONObject geosites = region.optJSONObject("geosites");
        JSONArray out = new JSONArray();
        for (JSONObject d : datasets) {
            if (geosites != null && geosites.has(d.getString("datasetCode"))) {
                out.put(new JSONObject()
                        .put("datasetCode", d.getString("datasetCode"))
                        .put("datasetName", d.getString("datasetName")));
            }
        }
        return out;
    }

    /** Places of a dataset in a region: [{ID, Name, Desc, Lat, Lon}]; [] when it has none there. */
    private static JSONArray geosites(JSONObject region, JSONObject dataset) throws JSONException {
        JSONObject geosites = region.optJSONObject("geosites");
        JSONArray sites = geosites == null ? null : geosites.optJSONArray(dataset.getString("datasetCode"));
        return sites == null ? new JSONArray() : sites;
    }

    private JSONArray geoDataSets() throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject r : regions) {
            JSONArray sets = new JSONArray();
            JSONArray ds = datasetsOf(r);
            for (int i = 0; i < ds.length(); i++) {
                sets.put(new JSONObject()
                        .put("name", ds.getJSONObject(i).getString("datasetCode"))
                        .put("nameFriendly", ds.getJSONObject(i).getString("datasetName")));
            }
            if (sets.length() > 0) {
                out.put(new JSONObject().put("region", regionDTO(r)).put("geoDataSets", sets));
            }
        }
        return out;
    }

    private JSONArray subscriptionList(String deviceID) throws JSONException {
        Set<String> subscribed = subscribedRegions(deviceID);
        JSONArray out = new JSONArray();
        for (JSONObject r : regions) {
            out.put(new JSONObject()
                    .put("region", regionDTO(r))
                    .put("subscribed", subscribed.contains(r.getString("regionCode"))));
        }
        return out;
    }

    /** {"msg", "cities"} of an alert, or {} when the data has none. */
    private JSONObject alertFile(String key) throws JSONException {
        JSONObject alert = data.optJSONObject(key);
        JSONObject out = new JSONObject();
        if (alert != null && alert.has("msg")) {
            out.put("msg", alert.getString("msg"));
            out.put("cities", alert.optJSONArray("cities") != null ? alert.getJSONArray("cities") : new JSONArray());
        }
        return out;
    }

    private JSONObject shareText(String kind) throws JSONException {
        JSONObject share = data.getJSONObject("share");
        if (!share.has(kind)) {
            throw notFound("No share text '" + kind + "'");
        }
        return new JSONObject().put("msg", share.getString(kind));
    }

    private JSONObject dashboard(double lat, double lon) throws JSONException {
        JSONArray closest = new JSONArray();
        JSONObject weatherRegion = null;
        JSONObject aqhiRegion = null;
        JSONObject heatRegion = null;
        for (String kind : SERVICE_KINDS) {
            JSONObject best = null;
            double bestDistance = Double.MAX_VALUE;
            for (JSONObject r : regions) {
                if (kind.equals("Geo") && datasetsOf(r).length() == 0) {
                    continue; // Geo only where the region has places
                }
                double d = distanceKm(lat, lon, r.getDouble("lat"), r.getDouble("lon"));
                if (d < bestDistance) {
                    bestDistance = d;
                    best = r;
                }
            }
            if (best == null) {
                continue;
            }
            closest.put(new JSONObject().put("serviceName", kind).put("region", regionDTO(best)));
            switch (kind) {
                case "Weather" -> weatherRegion = best;
                case "AQHI" -> aqhiRegion = best;
                case "HeatAlerts" -> heatRegion = best;
                default -> { }
            }
        }
        if (weatherRegion == null || aqhiRegion == null) {
            throw notFound("No region in the data");
        }

        JSONObject observation = closestSite(tempSites, weatherRegion).getJSONObject("observation");
        int value = (int) Math.round(Double.parseDouble(observation.getString("temperature")));
        JSONObject temperature = new JSONObject()
                .put("value", value)
                .put("unit", observation.getString("temperatureUnits"));

        JSONObject aqhi = closestSite(aqhiSites, aqhiRegion).getJSONObject("aqhi");
        JSONObject currentAQHI = new JSONObject()
                .put("timestamp", aqhi.getString("timestamp"))
                .put("observation", aqhi.isNull("observation") ? 0.0 : aqhi.getDouble("observation"));

        Object heatAlert = JSONObject.NULL;
        JSONObject alert = data.optJSONObject("heatAlert");
        if (heatRegion != null && alert != null && alert.has("msg")
                && contains(alert.optJSONArray("cities"), heatRegion.getString("regionCode"))) {
            heatAlert = new JSONObject()
                    .put("numLevels", alert.optInt("numLevels", 3))
                    .put("level", alert.optInt("level", 1))
                    .put("title", alert.has("title") ? alert.get("title") : JSONObject.NULL)
                    .put("description", alert.optString("description", alert.getString("msg")));
        }

        return new JSONObject()
                .put("closestRegions", closest)
                .put("currentTemperature", temperature)
                .put("currentAQHIObservation", currentAQHI)
                .put("activeHeatAlert", heatAlert);
    }

    // =============================================================================================
    // Lookups
    // =============================================================================================

    private JSONObject region(String code) throws JSONException {
        for (JSONObject r : regions) {
            if (r.getString("regionCode").equals(code)) {
                return r;
            }
        }
        throw notFound("Unknown region code '" + code + "'");
    }

    private JSONObject dataset(String code) throws JSONException {
        for (JSONObject d : datasets) {
            if (d.getString("datasetCode").equals(code)) {
                return d;
            }
        }
        throw notFound("Unknown dataset code '" + code + "'");
    }

    private static JSONObject site(List<JSONObject> sites, String type, String code) throws JSONException {
        for (JSONObject s : sites) {
            if (s.getString("code").equals(code)) {
                return s;
            }
        }
        throw notFound("Unknown " + type + " site code '" + code + "'");
    }

    private static JSONObject closestSite(List<JSONObject> sites, JSONObject region) throws JSONException {
        JSONObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JSONObject s : sites) {
            double d = distanceKm(region.getDouble("lat"), region.getDouble("lon"), s.getDouble("lat"), s.getDouble("lon"));
            if (d < bestDistance) {
                bestDistance = d;
                best = s;
            }
        }
        if (best == null) {
            throw notFound("No site in the data");
        }
        return best;
    }

    private String lastUpdate(String key) throws JSONException {
        return data.getJSONObject("lastUpdate").getString(key);
    }

    /** Great-circle distance in km. */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // =============================================================================================
    // Helpers
    // =============================================================================================

    private static void requireMethod(String method, String... allowed) {
        for (String m : allowed) {
            if (m.equals(method)) {
                return;
            }
        }
        throw new Fail(405, "Method " + method + " not allowed");
    }

    private static String required(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) {
            throw new Fail(400, "Missing parameter '" + name + "'");
        }
        return v;
    }

    /** A coordinate; a decimal comma (String.format("%f") in some locales) is accepted. */
    private static double coordinate(Map<String, String> p, String name) {
        String v = required(p, name);
        try {
            return Double.parseDouble(v.replace(',', '.'));
        } catch (NumberFormatException e) {
            throw new Fail(400, "Bad number for '" + name + "': " + v);
        }
    }

    /** Query parameters; the app does not encode values, so a literal '+' is kept as '+'. */
    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> out = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return out;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            out.putIfAbsent(key, value);
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        if (array == null) {
            return false;
        }
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.get(i).toString())) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray array(JSONObject o) {
        return new JSONArray().put(o);
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            out.add(array.getJSONObject(i));
        }
        return Collections.unmodifiableList(out);
    }
}
