/*
 * Feeds JSON text to the parsers and checks the domain objects they build, including which inputs
 * give null and which throw. The date cases pin down how zones and fractions of a second are read.
 */
package ca.valvinor.heathealth;

import static org.junit.Assert.*;

import java.time.Instant;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import ca.valvinor.heathealth.dal.JSONHelper;
import ca.valvinor.heathealth.domain.HeatAlert;
import ca.valvinor.heathealth.domain.Region;
import ca.valvinor.heathealth.domain.Temperature;
import ca.valvinor.heathealth.domain.UnitKind;
import ca.valvinor.heathealth.infrastructure.JSONUtils;

/** JSON parsing of the server's answers: JSONHelper, JSONUtils and Iso8601. */
@RunWith(HeatRunner.class)
public class JsonParsingTest {

    @Test
    public void regionsTemperaturesAndUnits() throws Exception {
        Region region = JSONHelper.parseRegionJSON(new JSONObject(
                "{\"code\":\"SUD\",\"name\":\"Greater Sudbury\",\"lat\":46.4917,\"lon\":-80.993}"));
        assertEquals("SUD", region.getCode());
        assertEquals("Greater Sudbury", region.getName());
        assertEquals(46.4917, region.lat, 1e-9);
        assertEquals(-80.993, region.lon, 1e-9);
        // With lon missing, the expected lat is 0.0 rather than the 1 given, so half a point is
        // not kept.
        Region noPoint = JSONHelper.parseRegionJSON(new JSONObject("{\"code\":\"X\",\"name\":\"X\",\"lat\":1}"));
        assertEquals(0.0, noPoint.lat, 0);
        // A missing code is an error, unlike a missing point.
        assertThrows(JSONException.class, () -> JSONHelper.parseRegionJSON(new JSONObject("{\"name\":\"X\"}")));

        Temperature t = JSONHelper.parseTemperatureJSON(new JSONObject("{\"value\":-2,\"unit\":\"C\"}"));
        assertEquals(-2, t.getValue());
        assertEquals(UnitKind.Metric, t.getUnit());
        assertNull(JSONHelper.parseTemperatureJSON(null));
        assertEquals(UnitKind.Imperial, JSONHelper.parseUnitKindJSON("F"));
        // Unit letters are case-sensitive: "F" is Imperial, but lower-case "c" is rejected.
        assertThrows(UnsupportedOperationException.class, () -> JSONHelper.parseUnitKindJSON("c"));
    }

    @Test
    public void heatAlerts() throws Exception {
        HeatAlert alert = JSONHelper.parseHeatAlert(new JSONObject(
                "{\"numLevels\":3,\"level\":2,\"title\":\"Heat warning\",\"description\":\"Drink water\"}"));
        assertEquals(3, alert.getNumLevels());
        assertEquals(2, alert.getLevel());
        assertTrue(alert.hasTitle());
        assertEquals("Heat warning", alert.getTitle());
        assertEquals("Drink water", alert.getDescription());
        // The dashboard's "activeHeatAlert" sends a JSON null title; a push may send none.
        assertFalse(JSONHelper.parseHeatAlert(new JSONObject(
                "{\"numLevels\":3,\"level\":1,\"title\":null,\"description\":\"d\"}")).hasTitle());
        assertFalse(JSONHelper.parseHeatAlert(new JSONObject(
                "{\"numLevels\":3,\"level\":1,\"description\":\"d\"}")).hasTitle());
        assertNull(JSONHelper.parseHeatAlert(null));
        // A missing description throws, while a missing or JSON-null title only makes hasTitle
        // false.
        assertThrows(JSONException.class, () -> JSONHelper.parseHeatAlert(new JSONObject("{\"numLevels\":3,\"level\":1}")));
    }

    @Test
    public void iso8601Dates() throws Exception {
        // 14:00 at -05:00 is 19:00 UTC.
        assertEquals(millis("2026-12-17T19:00:00Z"), JSONUtils.parseDateJSON("2026-12-17T14:00:00-05:00").getTime());
        assertEquals(millis("2015-07-20T14:05:00Z"), JSONUtils.parseDateJSON("2015-07-20T14:05:00Z").getTime());
        // A zone without a colon is accepted: 14:05 at +05:30 is 08:35 UTC.
        assertEquals(millis("2015-07-20T08:35:00Z"), JSONUtils.parseDateJSON("2015-07-20T14:05:00+0530").getTime());
        // A fraction is read as milliseconds padded on the right: ".5" is 500 ms, and ".123456"
        // keeps only 123.
        assertEquals(millis("2015-07-20T14:05:00.500Z"), JSONUtils.parseDateJSON("2015-07-20T14:05:00.5Z").getTime());
        assertEquals(millis("2015-07-20T14:05:00.123Z"), JSONUtils.parseDateJSON("2015-07-20T14:05:00.123456Z").getTime());
        // Without a zone, the text is read in the device's zone, which is also the zone
        // GregorianCalendar uses here; its month 6 is July because months count from zero.
        assertEquals("no zone: the device's", new GregorianCalendar(2015, 6, 20, 14, 5, 0).getTimeInMillis(),
                JSONUtils.parseDateJSON("2015-07-20T14:05:00").getTime());

        // A space in place of the T, a day the month does not have, empty text and null all
        // surface as JSONException.
        for (String notADate : new String[] {"2015-07-20 14:05", "2015-02-30T10:00:00Z", "", null}) {
            assertThrows(String.valueOf(notADate), JSONException.class, () -> JSONUtils.parseDateJSON(notADate));
        }
    }

    /**
     * Instant.parse reads the UTC text, which gives the expected epoch milliseconds.
     */
    private static long millis(String instant) {
        return Instant.parse(instant).toEpochMilli();
    }
}
