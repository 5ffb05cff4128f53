/*
 * Static helpers for date text, network checks and picking a map provider. The map checks look at
 * system shared libraries, the Amazon maps runtime, the device brand and the map setting stored
 * through CacheHelper. checkIfGooglePlayServicesIsAvailable reads App.getAppContext, so it needs
 * App.onCreate to have run.
 */
package ca.valvinor.heathealth;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;

import com.amazon.geo.mapsv2.util.AmazonMapsRuntimeUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Commons {

	/**
	 * Uses the default locale: abbreviated weekday, two-digit day, abbreviated month and
	 * four-digit year.
	 */
	public static String getCurrentDate()
	{
		Calendar c = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM, yyyy");
		return sdf.format(c.getTime());
	}

    /**
     * True only with an active network that is both available and connected; a null context or a
     * missing manager gives false.
     */
    public static boolean isNetworkConnected(Context context)
    {
        if(context ==  null) return false;

        boolean availability = false;

        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if( conMgr != null && conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected()) {
            availability = true;
        }
        return availability;
    }

    /**
     * Performs a blocking DNS lookup of a fixed host. Any exception, including the one Android
     * raises for network use on the main thread, gives false, so call it off the main thread.
     */
    public static boolean isInternetAvailable()
    {
        boolean availability;

        try {
            InetAddress ipAddr = InetAddress.getByName("google.com");

            if(ipAddr.equals("")) {
                availability = false;
            }
            else {
                availability = true;
            }
        } catch (Exception e) {
            availability = false;
        }
        return availability;
    }

    /**
     * Case-insensitive search of the system shared library names; a null list gives false.
     */
    public static boolean hasGoogleMaps( Context context )
    {
        PackageManager packageManager = context.getPackageManager();
        String[] libraries = packageManager.getSystemSharedLibraryNames();
        if( libraries == null ) return false;
        for( String s : libraries )
        {
            if( s.equalsIgnoreCase( "com.google.android.maps" ) ) return true;
        }

        return false;
    }

    public static boolean checkForAmazonMaps(Context context)
    {
        int resultCode = AmazonMapsRuntimeUtil.isAmazonMapsRuntimeAvailable(context);

        // An Amazon-made device counts even when the runtime check fails.
        return  resultCode == ConnectionResult.SUCCESS || Build.MANUFACTURER.equals("Amazon");
    }

    public static boolean useOpenStreetMap(Context context)
    {
        // The stored OPENSTREET setting or a BlackBerry device each force OpenStreetMap.
        return CacheHelper.getInstance(context).getSettingsMap() == CacheHelper.OPENSTREET  || isBlackberry(context);
    }

    public static boolean isBlackberry(Context context)
    {
        // Matches on the brand or on an os.name containing "qnx".
        return Build.BRAND.toLowerCase().contains("blackberry") || System.getProperty("os.name").toLowerCase().contains("qnx");
    }

    public static boolean checkIfGooglePlayServicesIsAvailable()
    {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.getAppContext());
        return (resultCode == ConnectionResult.SUCCESS);
    }
}
