/*
 * Routes all app logging through Crashlytics: each level-named method records the message with the
 * matching android.util.Log priority, and sendException records a caught exception as a non-fatal
 * event instead of a log line.
 */
package ca.valvinor.heathealth;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class WLog {
	
	public static void i(String TAG, String msg) {
		Crashlytics.log(Log.INFO, TAG, msg);
	}
	
	public static void e(String TAG, String msg) {
		Crashlytics.log(Log.ERROR, TAG, msg);
	}

	/**
	 * The one-argument form always uses the Constants.LogTag tag.
	 */
	public static void e(String msg) {
		WLog.e(Constants.LogTag, msg);
	}

	public static void v(String TAG, String msg) {
		Crashlytics.log(Log.VERBOSE, TAG, msg);
	}

	public static void d(String TAG, String msg) {
		Crashlytics.log(Log.DEBUG, TAG, msg);
	}

	public static void w(String TAG, String msg) {
		Crashlytics.log(Log.WARN, TAG, msg);
	}
	
	public static void sendException(Exception ex) {
		Crashlytics.logException(ex);
	}
}
