/*
 * Stand-in for Google Play Services' GooglePlayServicesClient (Play Services is not served by any
 * registry): a client that connects to the services and reports back through the callbacks.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    void connect();

    void disconnect();

    interface ConnectionCallbacks {

        /**
         * @param connectionHint data from the services; may be null
         */
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }
}
