package ca.valvinor.heathealth.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import bolts.Task;

import ca.valvinor.heathealth.domain.errors.LocationServicesNotAvailableException;

/**
 * Location lookup through the platform LocationManager's network provider, used when
 * LocationService picks the Amazon backend.
 */
public class LocationAmazonService {

	private Context _appContext;
	
	public LocationAmazonService(Context appContext)
	{
		_appContext = appContext;
	}
	
	// GetLatestUserLocation
	//----------------------------------------------------------------------------------------------------
	public Task<Location> getLatestUserLocation()
	{
		final Task<Location>.TaskCompletionSource taskCompletionSource = Task.create();
		
		// Acquire a reference to the system Location Manager
		LocationManager locationManager = (LocationManager) _appContext.getSystemService(Context.LOCATION_SERVICE);
		
		// Define a listener that responds to location updates
		LocationListener locationListener = new LocationListener() {
		    
			public void onLocationChanged(android.location.Location location) 
		    {}
		    
		    public void onStatusChanged(String provider, int status, Bundle extras) 
		    {}
		    
		    public void onProviderEnabled(String provider) 
		    {}
		    
		    public void onProviderDisabled(String provider) 
		    {}
		};
		
		// Register the listener with the Location Manager to receive location updates
		String locationProvider = LocationManager.NETWORK_PROVIDER;
		// The listener ignores every update and is removed before returning, so the result only
		// ever comes from the cached last known fix.
		locationManager.requestLocationUpdates(locationProvider, 0, 0, locationListener);    
		
		if (locationProvider != null)
		{
			android.location.Location userLocation = locationManager.getLastKnownLocation(locationProvider);
			
			// With no cached fix the task fails at once rather than waiting for one.
			if (userLocation == null)
			{
				taskCompletionSource.setError(new LocationServicesNotAvailableException("Location services are available but disabled"));
			}
			else
			{
				taskCompletionSource.setResult(userLocation);
			}
		}
	    
		locationManager.removeUpdates(locationListener);
		
		// The task is already completed when it is returned.
		return taskCompletionSource.getTask();
	}
}
