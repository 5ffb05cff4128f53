package ca.valvinor.heathealth.infrastructure;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts between calendars and ISO 8601 date-time text such as "2015-07-20T14:05:00-04:00".
 */
public class Iso8601 {

	/**
	 * Date and time to the second, then an optional fraction of a second, then an optional zone:
	 * "Z", "+hh:mm" or "+hhmm" (or with "-").
	 */
	private static final Pattern DateTimePattern =
		Pattern.compile("(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d+))?(Z|[+-]\\d{2}:?\\d{2})?");

	// FromCalendar
	//----------------------------------------------------------------------------------------------------
	public static String fromCalendar(Calendar calendar) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
		format.setTimeZone(calendar.getTimeZone());
		String text = format.format(calendar.getTime());

		// "+hhmm" becomes "+hh:mm".
		return text.substring(0, text.length() - 2) + ":" + text.substring(text.length() - 2);
	}

	// ToCalendar
	//----------------------------------------------------------------------------------------------------
	/**
	 * Text without a zone is read in the device's zone. Digits past milliseconds are dropped.
	 */
	public static Calendar toCalendar(String text) throws ParseException {
		Matcher matcher = DateTimePattern.matcher(text == null ? "" : text.trim());
		if (!matcher.matches()) {
			throw new ParseException(String.format("'%s' is not an ISO 8601 date-time", text), 0);
		}

		String zone = matcher.group(3);
		TimeZone timeZone = zone == null ? TimeZone.getDefault()
			: TimeZone.getTimeZone(zone.equals("Z") ? "GMT" : "GMT" + zone.substring(0, 3) + ":" + zone.substring(zone.length() - 2));

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		format.setLenient(false);
		format.setTimeZone(timeZone);

		Calendar calendar = GregorianCalendar.getInstance(timeZone);
		calendar.setTime(format.parse(matcher.group(1)));
		if (matcher.group(2) != null) {
			calendar.set(Calendar.MILLISECOND, Integer.parseInt((matcher.group(2) + "00").substring(0, 3)));
		}

		return calendar;
	}
}
