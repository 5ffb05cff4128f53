/*
 * Stand-in for Google Play Services' LocationClient (Play Services is not served by any registry):
 * reports the connection on the main thread and reads the last fix from Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class LocationClient implements GooglePlayServicesClient {

    private final Context _context;
    private final ConnectionCallbacks _connectionCallbacks;
    private final OnConnectionFailedListener _connectionFailedListener;
    private final Handler _mainHandler = new Handler(Looper.getMainLooper());

    // Cleared by disconnect(), so a connection still waiting to be reported is dropped.
    private volatile boolean _connectRequested;

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
                          OnConnectionFailedListener connectionFailedListener) {
        _context = context;
        _connectionCallbacks = connectionCallbacks;
        _connectionFailedListener = connectionFailedListener;
    }

    /**
     * Returns at once. The result is reported later on the main thread: onConnected when the
     * services are available, onConnectionFailed otherwise.
     */
    @Override
    public void connect() {
        _connectRequested = true;
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!_connectRequested) {
                    return;
                }
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(_context);
                if (status == ConnectionResult.SUCCESS) {
                    _connectionCallbacks.onConnected(null);
                } else {
                    _connectRequested = false;
                    _connectionFailedListener.onConnectionFailed(new ConnectionResult(status));
                }
            }
        });
    }

    /**
     * An explicit disconnect does not call onDisconnected; that callback is for lost connections.
     */
    @Override
    public void disconnect() {
        _connectRequested = false;
    }

    /**
     * The last known GPS fix, else the last known network fix, or null when there is neither.
     */
    public Location getLastLocation() {
        LocationManager locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }
}
