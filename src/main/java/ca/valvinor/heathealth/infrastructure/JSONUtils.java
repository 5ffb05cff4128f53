/*
 * Converts between Date values and the ISO 8601 text used in JSON, via the Iso8601 helper.
 */
package ca.valvinor.heathealth.infrastructure;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONException;

public class JSONUtils {

	/**
	 * Parse failures are rethrown as JSONException so JSON-parsing callers handle one exception
	 * type.
	 */
	public static Date parseDateJSON(String dateJSON) throws JSONException {
		try {
			return Iso8601.toCalendar(dateJSON).getTime();
		}
		catch (ParseException ex) {
			throw new JSONException(ex.getMessage());
		}
	}
	
	public static String toJSONDate(Date date) {
		
		Calendar calendar = GregorianCalendar.getInstance();
		// The calendar takes the device's default time zone before Iso8601 formats it.
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTime(date);
		
		return Iso8601.fromCalendar(calendar);
	}
	
}
