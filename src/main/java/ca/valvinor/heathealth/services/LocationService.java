/*
 * Chooses one location backend per device and forwards location requests to it. The constructor
 * fixes the backend once from device checks. getLatestUserLocation creates the matching service on
 * first use, reuses it on later calls and returns that service's Task unchanged.
 */
package ca.valvinor.heathealth.services;

import android.content.Context;
import android.location.Location;

import bolts.Task;

import ca.valvinor.heathealth.Commons;
import ca.valvinor.heathealth.Constants;
import ca.valvinor.heathealth.WLog;
import ca.valvinor.heathealth.infrastructure.Preconditions;

public class LocationService
{
	static final int AMAZON      = 0x0;
	static final int GOOGLE      = 0x1;
	static final int BLACKBERRY  = 0x2;	

	private int type = -1;

	private LocationGoogleService _googleService;
	private LocationAmazonService _amazonService;
	private LocationBlackberryService _bbService;
	private Context _appContext;
	private boolean mIsGoogle;

	// ====================================================================================================
	// Constructor
	// ====================================================================================================

	public LocationService(Context appContext)
	{
		Preconditions.shouldNotBeNull(appContext, "globalContext");
		this._appContext = appContext;
		
		// The checks run in this order, so a BlackBerry device takes the osmdroid backend even if
		// Amazon maps is present. Google is the fallback when neither check matches.
		if(Commons.isBlackberry(appContext)) {
			type = BLACKBERRY;
			WLog.d(Constants.LogTag, "Google Play Services is not available (LocationService::LocationService)");
		} else if(Commons.checkForAmazonMaps(appContext)) {
			type = AMAZON;
		} else {
			type = GOOGLE;
			WLog.d(Constants.LogTag, "Google Play Services is available (LocationService::LocationService)");
		}
	}

	// ====================================================================================================
	// Methods - Public
	// ====================================================================================================

	// GetLatestUserLocation
	//----------------------------------------------------------------------------------------------------
	public Task<Location> getLatestUserLocation()
	{
		// The constructor always assigns one of the three types, so one branch always runs and
		// task is not left null.
		Task<Location> task = null;
		switch(type) {
		case GOOGLE:
			// Only the chosen type's service is ever built; the other two fields stay null.
			if (_googleService == null) {
				_googleService = new LocationGoogleService(this._appContext);
			}
			task = _googleService.getLatestUserLocation();
			break;
		case AMAZON:
			if (_amazonService == null) {
				_amazonService = new LocationAmazonService(this._appContext);
			}
			task = _amazonService.getLatestUserLocation();
			break;
		case BLACKBERRY:
			if (_bbService == null) {
				_bbService = new LocationBlackberryService(this._appContext);
			}
			task = _bbService.getLatestUserLocation();
			break;
		}
		
		return task;
	}
}
