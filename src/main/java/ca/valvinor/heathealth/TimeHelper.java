/*
 * Static helpers that parse timestamp strings in "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd HH:mm" form
 * into Dates, compare them by instant or by calendar day, and format Dates as short display
 * labels. Each method builds its own SimpleDateFormat per call, so no formatter is shared between
 * calls or threads. Every method except generateDate catches failures, reports them through WLog,
 * and returns its default: false, null or 0.
 */
package ca.valvinor.heathealth;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeHelper {

	/**
	 * Check if need to download the new data depends on the stored time
	 * @param dateTime of the new data
	 * @param dateTimeStored of the current data 
	 * @return true if need to replace
	 */
	public static boolean needChange(String dateTime, Date dateTimeStored) {
		boolean result = false;

		// A null stored date means nothing has been stored yet, so the new data is always taken.
		if(dateTimeStored == null)
			return true;
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Replace only when the stored date is strictly earlier than the parsed one; an equal
		// timestamp gives false, and an unparseable string falls into the catch and also gives
		// false.
		try {
			//Downloaded time compare to the previous stored time
			if(dateTimeStored.compareTo(formatter.parse(dateTime)) < 0) {
				result = true;
			}
		} catch (Exception ex) {
			WLog.sendException(ex);
		}
		return result;
	}
	
	public static Date convertStringToTime(String time){
		Date date = null;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			date = formatter.parse(time);
		}catch (Exception ex) {
			WLog.e("Method convertStringToTime : "+time+". Exception : "+ex.getMessage());
			WLog.sendException(ex);
		}
		
		return date;
	}
	/**
	 * DateFormat.parse(String) ignores trailing text, so "2020-01-02 10:30:45" parses here as
	 * 10:30 with the seconds dropped.
	 */
	public static Date convertStringToMinuteTime(String time){
		Date date = null;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			date = formatter.parse(time);
		}catch (Exception ex) {
			WLog.e("Method convertStringToTime : "+time+". Exception : "+ex.getMessage());
			WLog.sendException(ex);
		}
		
		return date;
	}
	public static boolean isSameDate(String date1, String date2){
		boolean result = false;
		SimpleDateFormat formatter;
		try {
			formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date d1 = formatter.parse(date1);
			Date d2 = formatter.parse(date2);
			
			// Both dates are reformatted to day strings and compared as text, so "2020-05-01
			// 23:59" and "2020-05-01 00:01" both become "2020-05-01" and give true.
			formatter = new SimpleDateFormat("yyyy-MM-dd");
			result = formatter.format(d1).equals(formatter.format(d2));
		} catch (Exception e) {
			WLog.sendException(e);
		}
		return result;
	}
	
	/**
	 * DAY_OF_YEAR addition carries across month and year ends, so Jan 30 plus 3 days formats as
	 * "Feb 02"; a days value of 0 or less formats oldDate unchanged.
	 */
	public static String generateDate(Date oldDate, int days){
		Calendar cal = Calendar.getInstance();
		cal.setTime(oldDate);
		Date newDate = oldDate;
		if( days > 0){
			cal.add(Calendar.DAY_OF_YEAR, days);
			newDate = cal.getTime();
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd");
		return dateFormat.format(newDate);
	}
	public static String convertTimeToString(Date time){
		String date = null;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
			date = formatter.format(time);
		}catch (Exception ex) {
			WLog.e("Method convertTimeToString : "+time+". Exception : "+ex.getMessage());
			WLog.sendException(ex);
		}
		
		return date;
	}
	
	/**
	 * Returns String.compareTo of zero-padded "yyyy-MM-dd" strings, whose text order matches date
	 * order: positive if date1 falls on a later day than today, 0 for today or on a parse failure,
	 * negative if earlier; the size is not limited to 1, since "2020-05-03" against "2020-05-01"
	 * gives 2.
	 */
	public static int isLaterDate(String date1){
		int result = 0;
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date d1 = formatter.parse(date1);
			Date d2 =  new Date();
			
			formatter = new SimpleDateFormat("yyyy-MM-dd");
			result = formatter.format(d1).compareTo(formatter.format(d2));
		} catch (Exception e) {
			WLog.sendException(e);
		}
		return result;
	}
}
