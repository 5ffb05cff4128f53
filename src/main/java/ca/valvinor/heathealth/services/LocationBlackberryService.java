/*
 * Obtains one user location through an osmdroid GpsMyLocationProvider and exposes it as a Bolts
 * Task that completes with the first fix, whether cached or reported by the provider.
 */
package ca.valvinor.heathealth.services;

import android.content.Context;
import android.location.Location;

import bolts.Task;

import ca.valvinor.heathealth.domain.errors.LocationServicesNotAvailableException;

import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;

public class LocationBlackberryService {

	private Context _appContext;
	
	public LocationBlackberryService(Context appContext)
	{
		_appContext = appContext;
	}
	
	// GetLatestUserLocation
	//----------------------------------------------------------------------------------------------------
	public Task<Location> getLatestUserLocation()
	{
		final Task<Location>.TaskCompletionSource taskCompletionSource = Task.create();
		final GpsMyLocationProvider locationProvider = new GpsMyLocationProvider(_appContext);
		
		locationProvider.setLocationUpdateMinDistance(1000); //1km
		locationProvider.setLocationUpdateMinTime(60000);//1min
		
		// The consumer is registered before the cached fix is checked. started is false when the
		// provider could not start, and the code below turns that into a failure when no cached
		// fix exists.
		boolean started = locationProvider.startLocationProvider(new IMyLocationConsumer() {
			@Override
			public void onLocationChanged(Location location, IMyLocationProvider myLocationProvider) {
				taskCompletionSource.setResult(location);
				// Stopping after the first fix makes the request one-shot, so the 1 km and 1
				// minute thresholds set above only apply until that fix arrives.
				locationProvider.stopLocationProvider();
			}
		});
		
		// A cached fix completes the task at once and stops the provider; with no enabled provider
		// the task fails; otherwise the task stays pending until the first update arrives.
		Location currentLocation = locationProvider.getLastKnownLocation();
		if(currentLocation != null)
		{
			taskCompletionSource.setResult(currentLocation);
			locationProvider.stopLocationProvider();
		}
		else if (!started)
		{
			taskCompletionSource.setError(new LocationServicesNotAvailableException("Location services are available but disabled"));
		}

		return taskCompletionSource.getTask();
	}
}
