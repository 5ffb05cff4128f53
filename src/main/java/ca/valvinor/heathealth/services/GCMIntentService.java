package ca.valvinor.heathealth.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles push intents one at a time on the IntentService worker thread. It sorts each message by
 * its GCM type.
 */
public class GCMIntentService extends IntentService
{
    public GCMIntentService()
    {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Resolve HeatAlertService from ServiceLocator so that its instance is created.
        ServiceLocator.resolveHeatAlertService();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        Bundle extras = intent.getExtras();

        // Intents with empty extras skip type handling but still reach completeWakefulIntent
        // below.
        if (!extras.isEmpty())
        {
            String messageType = gcm.getMessageType(intent);

            if (messageType != null)
            {
                // SendErrors
                if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR))
                {
                    Log.e("WeatherActive", "GCM error while receiving push message (GCMIntentService::onHandleIntent)");
                }
                // Deleted Messages
                else if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_DELETED))
                {
                    Log.w("WeatherActive", "Deleted GCM message on server (GCMIntentService::onHandleIntent)");
                }
                // Messages
                else if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE))
                {
                }
            }
        }

        // Called on every path so any wake lock that WakefulBroadcastReceiver tied to this intent
        // is released. It returns false when no wake lock is held.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
}
