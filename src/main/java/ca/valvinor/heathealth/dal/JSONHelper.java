package ca.valvinor.heathealth.dal;

import ca.valvinor.heathealth.domain.HeatAlert;
import ca.valvinor.heathealth.domain.Region;
import ca.valvinor.heathealth.domain.Temperature;
import ca.valvinor.heathealth.domain.UnitKind;
import ca.valvinor.heathealth.infrastructure.Preconditions;
import ca.valvinor.heathealth.infrastructure.Throw;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helper class.
 */
public class JSONHelper {

    /**
     * Create a {@link Region} object.
     *
     * @param regionJSON the region JSON object.
     * @return a {@link Region} object.
     * @throws org.json.JSONException
     */
    public static Region parseRegionJSON(JSONObject regionJSON) throws JSONException {
        // Input must be non-null. "code" and "name" are required, and getString throws
        // JSONException if either is missing.
        Preconditions.shouldNotBeNull(regionJSON, "regionJSON");

        String code = regionJSON.getString("code");
        String name = regionJSON.getString("name");

        Region r = new Region(code, name);

        // Coordinates are set only when both lat and lon are present. Otherwise both stay at 0.0.
        if(regionJSON.has("lat") && regionJSON.has("lon")) {
            r.lat = regionJSON.getDouble("lat");
            r.lon = regionJSON.getDouble("lon");
        }

        return r;
    }

    /**
     * Parse the given JSON into an instance of {@link HeatAlert}.
     *
     * @param heatAlertJSON the heat alert JSON object.
     * @return a {@link HeatAlert} object.
     * @throws JSONException
     */
    public static HeatAlert parseHeatAlert(JSONObject heatAlertJSON) throws JSONException {
        // Null input returns null instead of throwing. numLevels, level and description are
        // required keys.
        HeatAlert a = null;

        if(heatAlertJSON != null) {
            int numLevels = heatAlertJSON.getInt("numLevels");
            int level = heatAlertJSON.getInt("level");
            String title = null;

            // A missing or JSON-null title stays null, so HeatAlert.hasTitle reports false.
            if(!heatAlertJSON.isNull("title"))
                title = heatAlertJSON.getString("title");

            String description = heatAlertJSON.getString("description");

            a = new HeatAlert(numLevels, level, title, description);
        }

        return a;
    }

    /**
     * Parse the given temperature JSON into an instance of {@link Temperature}.
     *
     * @param temperatureJSON the temperature JSON object.
     * @return a {@link Temperature} object.
     * @throws JSONException
     */
    public static Temperature parseTemperatureJSON(JSONObject temperatureJSON)
            throws JSONException {
        // Null input returns null. "value" and "unit" are both required, and value is read with
        // getInt.
        Temperature t = null;

        if(temperatureJSON != null) {
            int value = temperatureJSON.getInt("value");
            UnitKind unit = parseUnitKindJSON(temperatureJSON.getString("unit"));

            t = new Temperature(value, unit);
        }

        return t;
    }

    /**
     * Parse the given unit kind JSON into a {@link UnitKind}.
     *
     * @param unitKindJSON the unit kind JSON object.
     * @return a {@link UnitKind}
     */
    public static UnitKind parseUnitKindJSON(String unitKindJSON) {
        // Only "C" and "F" are accepted, case-sensitive. Anything else goes to
        // Throw.unsupportedOperationException, and the cast only satisfies the ternary's type. A
        // null argument throws NullPointerException from equals.
        return unitKindJSON.equals("C")
                ? UnitKind.Metric
                : unitKindJSON.equals("F")
                ? UnitKind.Imperial
                : (UnitKind) Throw.unsupportedOperationException(
                String.format("Unknown unit kind '%s'", unitKindJSON));
    }
}
