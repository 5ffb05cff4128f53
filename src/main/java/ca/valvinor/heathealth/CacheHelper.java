/*
 * Process-wide cache reached through getInstance. It holds the region tree, loaded lazily from a
 * serialized file, plus alerts, weather and AQHI results and the closest-region picks kept only in
 * memory. It also reads and writes user settings in SharedPreferences. Regions are read from
 * internal storage on the first getRegions, edited in place by the dataset and geosite setters,
 * and written back whole through saveRegions. The lookup helpers scan mRegions linearly and assume
 * it is already loaded. Every instance method relies on sContext, which the latest getInstance
 * call sets.
 */
package ca.valvinor.heathealth;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.format.DateUtils;

import ca.valvinor.heathealth.domain.AQHIData;
import ca.valvinor.heathealth.domain.Alerts;
import ca.valvinor.heathealth.domain.Dataset;
import ca.valvinor.heathealth.domain.GeoEntity;
import ca.valvinor.heathealth.domain.Region;
import ca.valvinor.heathealth.domain.Regions;
import ca.valvinor.heathealth.domain.Temperature;
import ca.valvinor.heathealth.domain.UnitKind;
import ca.valvinor.heathealth.domain.WeatherData;
import ca.valvinor.heathealth.domain.WeatherForecastPart;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class CacheHelper {

    /**
     * The only instance, created on the first getInstance call.
     */
    private static CacheHelper sCache; 
    /**
     * Context from the most recent getInstance call; the static clearStorage also uses it.
     */
    private static Context sContext;
    /**
     * Root of the region tree; null until getRegions loads it or setRegions assigns it.
     */
    private Regions mRegions;

    /**
     * Feature flags filled by setChecksum; they stay false until that runs.
     */
    public boolean mShareOn = false;
    public boolean mAlertsOn = false;
    public boolean mTipsOn = false;
    public boolean mPanOn = false;
    public boolean mDisable = false;

    public boolean mIsLocationChanged = false;


    public Alerts mHeatAlerts;
    public Alerts mAQHIAlerts;

    /**
     * Region chosen last; generateDefaultLocation can set it to the default region.
     */
    private Region mPreviousRegion ;

    public WeatherData mWeatherData;
    public ArrayList<WeatherForecastPart> mForecastParts;


    private String mOpenStreetMapSource;
    private Region mAQHIClosestRegion;
    private Region mWeatherClosestRegion;
    public AQHIData mAQHIData;

    private ArrayList<Region> mAQHIRegions;
    private ArrayList<Region> mWeatherRegions;
    /**
     * Values stored under the MAP key; STANDARD is returned when nothing is stored.
     */
    public final static int STANDARD = 1;
    public final static int OPENSTREET = 2;

    public static final String TEMPERATURE = "TEMPERATURE";
    /**
     * Names the SharedPreferences file; changing this string would leave settings already stored
     * on devices behind under the old name.
     */
    public static final String SETTINGS = "SEETINGS";
    public static final String REGION = "REGIONS";
    public static final String DEFAULT_REGION_CODE = "TOR";
    public static final String MAP = "map";

    // singleton to get instance object
    public static CacheHelper getInstance(Context context) {
        if (sCache == null)
            sCache = new CacheHelper();
        // Replaced on every call, even when the instance already exists, so all methods use the
        // latest caller's context.
        sContext = context;
        return sCache;
    }

    /**
     * True means temperatures are shown in Fahrenheit; commit writes synchronously before
     * returning.
     */
    public void saveSettingsTemperature(boolean value)
    {
        SharedPreferences settings = sContext.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(TEMPERATURE, value);
        editor.commit();
    }

    /**
     * Returns false (Celsius) when nothing has been stored.
     */
    public boolean getSettingsTemperature()
    {
        SharedPreferences settings = sContext.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return settings.getBoolean(TEMPERATURE, false);
    }

    /**
     * Loads from disk on the first call. A loaded object with no mDateTime is dropped and
     * clearCache is called, so the caller sees null. Null is also returned when the file is
     * missing or unreadable.
     */
    public Regions getRegions() {
        if (mRegions == null)
            mRegions = getRegionsFromDisk();
        if (mRegions != null && mRegions.mDateTime == null) {
            mRegions = null;
            clearCache();
        }
        return mRegions;
    }

    public void saveSettingsMap(int type)
    {
        SharedPreferences settings = sContext.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(MAP, type);
        editor.commit();
    }

    public int getSettingsMap()
    {
        SharedPreferences settings = sContext.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        return settings.getInt(MAP, STANDARD);
    }

	public void setRegions(Regions regions) {
	    mRegions = regions;
	}

	/**
	 * The region code must exist in mRegions, otherwise getRegionByCode returns null and the
	 * assignment throws. The whole tree is then persisted.
	 */
	public void setRegionWithDatasets(ArrayList<Dataset> datasets, String region)
	{
		Region regionInfo = getRegionByCode(region);
	    // The old list is replaced, not cleared: an answer still on its way may hold it.
	    regionInfo.mDatasets = datasets;
	    saveRegions();
	}

	public void setDatasetWithGeosites(ArrayList<GeoEntity> geosites, String region, String dataset)
	{
	    Dataset datasetInfo = getDatasetByCode(dataset, region);
	    // The old list is replaced, not cleared: an answer still on its way may hold it.
	    datasetInfo.mGeosites = geosites;
	    saveRegions();
	}

	/**
	 * Returns null when the region is unknown or no dataset code matches. The region's mDatasets
	 * list must not be null.
	 */
	public Dataset getDatasetByCode(String dataset, String region)
	{
		Region r = getRegionByCode(region);
		if(r != null)
			for(int x = 0; x < r.mDatasets.size(); x++){
				if(r.mDatasets.get(x).datasetCode.equals(dataset)) return r.mDatasets.get(x)	;
			}
		return null;
	}

	/**
	 * Returns 0 when no code matches, so a missing code cannot be told apart from the first
	 * region.
	 */
	public int getRegionIndex(String name)
    {
        for(int x = 0; x < mRegions.regions.size(); x++)
        {
            if(mRegions.regions.get(x).getCode().equals(name))
                return x;
        }
        return 0;
    }

    // save object to local cache
    public void saveRegions()
    {
        // Serializes the entire mRegions under the REGION file; if mRegions is null, a null is
        // written.
        writeObject(sContext, REGION , mRegions);
    }

    private Regions getRegionsFromDisk()
    {
        return (Regions) readObject(sContext, REGION);
    }

    public void clearCache()
    {
    }

    /**
     * Failures are only logged. An object that is not Serializable makes ObjectOutputStream throw
     * NotSerializableException, an IOException, so it ends up in this catch as well.
     */
    public static void writeObject(Context context, String key, Object object)
    {
        FileOutputStream fos;
        try {
            fos = context.openFileOutput(key, Context.MODE_PRIVATE);

            @SuppressWarnings("resource")
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
            oos.close();
            fos.close();
        } catch (IOException e) {
            WLog.e("Write Error", "Write to internal error : key" + key);
        }
    }

    /**
     * Returns null when the file is missing or cannot be read. In that case clearStorage
     * overwrites the REGION file with a null whatever key was being read, so the next
     * getRegionsFromDisk also yields null.
     */
    public static Object readObject(Context context, String key)
    {
        FileInputStream fis;
        Object object = null;
        try {
            fis = context.openFileInput(key);

            ObjectInputStream ois = new ObjectInputStream(fis);
            object = ois.readObject();
            ois.close();

        } catch (IOException | ClassNotFoundException e) {
            // clear internal storage
            clearStorage();
        }
        return object;
    }

    /**
     * Requires mRegions to be loaded; the first exact name match wins, and null means no match.
     */
    public Region getRegionByName(String name)
    {
        for(int i =0; i < mRegions.regions.size(); i++)
        {
            if(mRegions.regions.get(i).getName().equals(name))
            {
                return mRegions.regions.get(i);
            }
        }
        return null;
    }

    /**
     * Same scan as getRegionByName but on code, with the same requirement that regions are loaded.
     */
    public Region getRegionByCode(String code)
    {
        for(int i =0; i < mRegions.regions.size(); i++)
        {
            if(mRegions.regions.get(i).getCode().equals(code))
            {
                return mRegions.regions.get(i);
            }
        }
        return null;
    }

    public Region getPreviousRegion()
    {
    	return mPreviousRegion;
    }

    public void setPreviousRegion(Region r)
    {
    	mPreviousRegion = r;
    }

    /**
     * Leaves mPreviousRegion unchanged when regions are not loaded or no code matches; if several
     * regions match, the last one wins.
     */
    public void generateDefaultLocation()
    {
        if(mRegions != null)
            for(Region r: mRegions.regions)
            {
                if(r.getCode().equals(DEFAULT_REGION_CODE))
                	mPreviousRegion = r;
            }
    }

    public Region findClosestRegion(Location location)
    {
        if(mRegions == null)
            return null;
        return findClosestRegion(location, mRegions.regions);
    }

    /**
     * Linear scan over the straight-line distance in metres from Location.distanceTo. The strict
     * less-than keeps the earliest of tied regions, e.g. distances 5000, 1200, 1200 pick index 1.
     * A null or empty list returns null.
     */
    public Region findClosestRegion(Location location, ArrayList<Region> regions)
    {
    	if(regions == null || regions.size() == 0) return null;

        int index = 0;
        float closestDistance = Float.MAX_VALUE;

        for(int i = 0; i < regions.size(); i++)
        {
            Location regionLocation = new Location("");
            regionLocation.setLatitude(regions.get(i).lat);
            regionLocation.setLongitude(regions.get(i).lon);
            float distance = regionLocation.distanceTo(location);
            if(distance < closestDistance)
            {
                closestDistance = distance;
                index = i;
            }
        }
        return regions.get(index);
    }

    /**
     * Stores region.copy() stamped with the current time, which getTimeAgo later reports. Each
     * call replaces the previous pick, and region must not be null.
     */
    public Region generateWeatherClosestRegion(Region region)
    {
    	mWeatherClosestRegion = region.copy();
        Calendar c = Calendar.getInstance();
        mWeatherClosestRegion.mDateTime = c.getTime();
        return mWeatherClosestRegion;
    }

    public Region getWeatherClosestRegion()
    {
       	return mWeatherClosestRegion;
    }

    public Region getAQHIClosestRegion()
    {
       	return mAQHIClosestRegion;
    }

    public Region generateAQHIClosestRegion(Region region)
    {
    	mAQHIClosestRegion = region.copy();
        Calendar c = Calendar.getInstance();
        mAQHIClosestRegion.mDateTime = c.getTime();
        return mAQHIClosestRegion;
    }

    /**
     * A null region gives " - ". Over 24 hours shows an absolute time through TimeHelper,
     * otherwise a relative span. E.g. 90000 ms is below DAY_IN_MILLIS, so DateUtils yields "1
     * minute ago". mDateTime must be set.
     */
    public String getTimeAgo(Region region)
    {
    	if (region == null) return " - ";
        long now = System.currentTimeMillis();

        long past = region.mDateTime.getTime();

        // More than 24 hours
        if (now - past > DateUtils.DAY_IN_MILLIS) return TimeHelper.convertTimeToString(region.mDateTime);
        else return DateUtils.getRelativeTimeSpanString(past, now, DateUtils.SECOND_IN_MILLIS).toString();
    }

    // clear internal storage
    public static void clearStorage()
    {
        // Writes a null object under REGION, so the next read returns null.
        writeObject(sContext, REGION, null);
    }

    /**
     * Reads flags from fixed character positions, where any character other than '0' turns a flag
     * on. A null or too-short string throws inside the try. E.g. with length 10, positions 2, 4
     * and 8 are applied, then charAt(16) throws. mPanOn and mDisable keep their old values, and
     * the exception goes to WLog.sendException.
     */
    public void setChecksum(String checksum)
    {
        try
        {
            mShareOn = checksum.charAt(2) != '0';
            mAlertsOn = checksum.charAt(4) != '0';
            mTipsOn = checksum.charAt(8) != '0';
            mPanOn = checksum.charAt(16) != '0';
            // True only when the characters at both 12 and 14 are not '0'.
            mDisable =  checksum.charAt(12) == '0' ? false :  checksum.charAt(14) == '0' ? false : true ;
        } catch (Exception e) {
            WLog.sendException(e);
        }

    }

    public String getDisplayTemperatureUnit()
    {
    	return  getSettingsTemperature() ? "F" : "C";
    }

     public String getDisplayTemperature(Temperature temp)
     {
    	 return getDisplayTemperature(temp,false);
     }

    /**
     * The stored setting decides the target unit, and a value is converted only when its unit
     * differs. A null temperature gives "-". isUnit appends the unit letter: Metric 25 under the
     * Fahrenheit setting gives "77°F", or "77°" without the letter.
     */
    public String getDisplayTemperature(Temperature temp, boolean isUnit)
    {
    	if(getSettingsTemperature())
    	{
    		if(temp == null)
    			return "-" + (isUnit?"°F":"°");
    		if(temp.getUnit() == UnitKind.Metric)
    			return celsiusToFahrenheit(temp.getValue()) + (isUnit?"°F":"°");
    		else
    			return temp.getValue() + (isUnit?"°F":"°");
    	}
    	else
    	{
    		if(temp == null)
    			return "-" + (isUnit?"°C":"°");
    		if(temp.getUnit() == UnitKind.Imperial)
    			return fahrenheitToCelsius(temp.getValue()) + (isUnit?"°C":"°");
    		else
    			return temp.getValue() + (isUnit?"°C":"°");
    	}
    }

    /**
     * Rounds to the nearest whole degree: 25 gives 77, and 36.6 gives 97.88, shown as "98".
     */
    public static String celsiusToFahrenheit(double celsius)
    {
        double f =  (9 * celsius)/5 + 32;
        return String.format("%d", (int) Math.round(f));
    }

    /**
     * 100 gives 37.78, shown as "38"; Math.round rounds halves upward.
     */
    public static String fahrenheitToCelsius(double fahrenheit)
    {
        double c =  (fahrenheit - 32)* 5/9;
        return String.format("%d", (int) Math.round(c));
    }

    /**
     * Kept only in memory by reference and not persisted, unlike mRegions.
     */
    public void saveAQHIRegions(ArrayList<Region> list)
    {
        mAQHIRegions = list;
    }


    public void saveWeatherRegions(ArrayList<Region> list)
    {
        mWeatherRegions = list;
    }

    public ArrayList<Region> getAQHIRegions()
    {
    	return mAQHIRegions;
    }

    public ArrayList<Region> getWeatherRegions()
    {
    	return mWeatherRegions;
    }


    /**
     * Wraps the region's coordinates in a Location and delegates to the distance scan; the result
     * is null for a null or empty list.
     */
    public Region findClosestRegion(Region region, ArrayList<Region> list)
    {
        Location loc = new Location("");
        loc.setLatitude(region.lat);
        loc.setLongitude(region.lon);

        Region rt = findClosestRegion(loc, list);

        return (rt == null ? null: rt);
    }

    /**
     * Matches on name and returns the code from the list; null when the list is empty or nothing
     * matches.
     */
    public String findRegionCodeByName(Region region, ArrayList<Region> list)
    {
        if(list == null || list.size() == 0) return null;

        for(int i = 0; i <  list.size(); i++)
        {
            if(list.get(i).getName().equals(region.getName()))
            {
                return list.get(i).getCode();
            }
        }
        return null;
    }

    /**
     * True when any city code in the alerts matches a subscribed region. Any null along the way
     * gives false.
     */
    public boolean checkIfSub(Alerts alerts)
    {
        if(alerts == null || alerts.mCities ==null || mRegions == null || mRegions.regions == null) return false;

        for(int i = 0; i < alerts.mCities.size(); i++)
        {
            String regioncode = alerts.mCities.get(i);
                for(Region r: mRegions.regions){
                    if(r.getCode().equals(regioncode) && r.isSubscribed) return true;
                }
        }
        return false;
    }

    public boolean checkIfShowHeatAlert()
    {
        return checkIfSub(mHeatAlerts);
    }

    public boolean checkIfShowAQHIAlert()
    {
        return checkIfSub(mAQHIAlerts);
    }

    /**
     * Only subscribed regions match, and mRegions must be loaded; returns null otherwise.
     */
    public String getRegionName(String code)
    {
        for(Region r: mRegions.regions)
        {
            if(code.equals(r.getCode()) && r.isSubscribed)
            {
                return r.getName();
            }
        }
            return null;
    }

    public String getOpenStreetMapSource() {
		return mOpenStreetMapSource;
	}

	public void setOpenStreetMapSource(String source)
    {
        mOpenStreetMapSource = source;
    }
}
