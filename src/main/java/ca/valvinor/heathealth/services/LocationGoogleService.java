/*
 * Gets the user's last known location through a Google Play Services LocationClient and delivers
 * it as a Bolts Task. The client connects asynchronously, and the returned task stays pending
 * until onConnected reads the last location or onConnectionFailed reports an error. One of those
 * two callbacks completes the task.
 */
package ca.valvinor.heathealth.services;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import bolts.Task;

import ca.valvinor.heathealth.Constants;
import ca.valvinor.heathealth.WLog;
import ca.valvinor.heathealth.domain.errors.LocationServicesNotAvailableException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

public class LocationGoogleService {

	private Context _appContext;
	
	public LocationGoogleService(Context appContext)
	{
		_appContext = appContext;
	}
	
	// GetLatestUserLocation
	//----------------------------------------------------------------------------------------------------
	public Task<Location> getLatestUserLocation()
	{
		final Task<Location>.TaskCompletionSource taskCompletionSource = Task.create();
		
		final LocationClient[] locationClientHolder = new LocationClient[1];
		
		LocationClient locationClient = new LocationClient(_appContext,
			// Connection Callbacks
			new GooglePlayServicesClient.ConnectionCallbacks()
			{	
				@Override
				public void onConnected(Bundle bundle)
				{
					WLog.d(Constants.LogTag, "Google Play Services connected (LocationService::onConnected)");
					
					// The client is only assigned to the holder after construction, so read it from there
					LocationClient locationClient = locationClientHolder[0];
					
					Location userLocation = locationClient.getLastLocation();
					
					// A connected client with no cached fix is reported as an error; this service
					// does not wait for a fresh location update.
					if(userLocation == null)
					{
						taskCompletionSource.setError(new LocationServicesNotAvailableException("Location services are available but disabled"));
					}
					else
					{
						taskCompletionSource.setResult(userLocation);
					}
				
					// The client is disconnected after each result, so every call to
					// getLatestUserLocation builds and connects a new client.
					locationClient.disconnect();
				}
				
				@Override
				public void onDisconnected()
				{
					WLog.d(Constants.LogTag, "Google Play Services disconnected (LocationService::onDisconnected)");
				}
			},
			
			// On Connection Failed Listener
			new GooglePlayServicesClient.OnConnectionFailedListener()
			{
				
				@Override
				public void onConnectionFailed(ConnectionResult connectionResult)
				{
					WLog.w(Constants.LogTag, String.format("Could not connect to Google Play Services. Connection result: %s", connectionResult.toString()) + " (LocationService::onConnectionFailed)");
					
					// The ConnectionResult is passed into the exception that fails the task.
					taskCompletionSource.setError(new LocationServicesNotAvailableException(connectionResult));
				}
			});
		
		// The holder must be filled before connect() is called, or onConnected could read a null
		// client.
		locationClientHolder[0] = locationClient;
		locationClient.connect();
		
		return taskCompletionSource.getTask();
	}
}
