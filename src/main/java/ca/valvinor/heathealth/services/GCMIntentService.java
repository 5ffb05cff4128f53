/*
 * Handles the push intents that GCMBroadcastReceiver starts under a wake lock.
 * GoogleCloudMessaging classifies each one: send errors and server-deleted messages are only
 * logged. A regular message carrying a heatAlert extra is parsed with JSONHelper and posted
 * through HeatAlertService as a notification, together with its regionCode extra.
 * completeWakefulIntent then releases the receiver's wake lock.
 */
package ca.valvinor.heathealth.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ca.valvinor.heathealth.Constants;
import ca.valvinor.heathealth.dal.JSONHelper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends IntentService
{
    public GCMIntentService()
    {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Heat-alert messages are posted as notifications through HeatAlertService.
        HeatAlertService heatAlertService = ServiceLocator.resolveHeatAlertService();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        Bundle extras = intent.getExtras();

        // An intent with an empty extras bundle skips classification and goes straight to
        // releasing the wake lock.
        if (!extras.isEmpty())
        {
            String messageType = gcm.getMessageType(intent);

            if (messageType != null)
            {
                // SendErrors
                if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR))
                {
                    Log.e(Constants.LogTag, "GCM error while receiving push message (GCMIntentService::onHandleIntent)");
                }
                // Deleted Messages
                else if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_DELETED))
                {
                    Log.w(Constants.LogTag, "Deleted GCM message on server (GCMIntentService::onHandleIntent)");
                }
                // Messages: a heat alert carries its region code and its JSON; others post nothing
                else if (messageType.equals(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE) && extras.getString("heatAlert") != null)
                {
                    try
                    {
                        // Malformed heatAlert JSON is caught and logged, so the intent still
                        // reaches completeWakefulIntent.
                        heatAlertService.postHeatAlertNotification(extras.getString("regionCode"), JSONHelper.parseHeatAlert(new JSONObject(extras.getString("heatAlert"))));
                    }
                    catch (JSONException ex)
                    {
                        Log.e(Constants.LogTag, String.format("Could not parse heat alert push message: %s (GCMIntentService::onHandleIntent)", ex.getMessage()));
                    }
                }
            }
        }

        // Runs after every branch above, releasing the wake lock that startWakefulService took in
        // GCMBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
}
