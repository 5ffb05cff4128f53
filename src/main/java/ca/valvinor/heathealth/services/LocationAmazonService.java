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
		final LocationManager locationManager = (LocationManager) _appContext.getSystemService(Context.LOCATION_SERVICE);
		
		// Define a listener that responds to location updates
		LocationListener locationListener = new LocationListener() {
		    
			public void onLocationChanged(Location location) 
		    {
				taskCompletionSource.trySetResult(location);
				locationManager.removeUpdates(this);
		    }
		    
		    public void onStatusChanged(String provider, int status, Bundle extras) 
		    {}
		    
		    public void onProviderEnabled(String provider) 
		    {}
		    
		    public void onProviderDisabled(String provider) 
		    {}
		};
		
		// Register the listener with the Location Manager to receive location updates
		String locationProvider = LocationManager.NETWORK_PROVIDER;
		// A cached last known fix completes the task at once; otherwise the listener takes the first
		// update and then removes itself.
		locationManager.requestLocationUpdates(locationProvider, 0, 0, locationListener);    
		
		if (locationProvider != null)
		{
			Location userLocation = locationManager.getLastKnownLocation(locationProvider);
			
			// With no cached fix the task fails at once only when the provider is disabled.
			if (userLocation == null && !locationManager.isProviderEnabled(locationProvider))
			{
				taskCompletionSource.setError(new LocationServicesNotAvailableException("Location services are available but disabled"));
			}
			else if (userLocation != null)
			{
				taskCompletionSource.setResult(userLocation);
			}
		}
	    
		if (taskCompletionSource.getTask().isCompleted())
		{
			locationManager.removeUpdates(locationListener);
		}
		
		// The task is still pending when it waits for the listener's first update.
		return taskCompletionSource.getTask();
	}
}
