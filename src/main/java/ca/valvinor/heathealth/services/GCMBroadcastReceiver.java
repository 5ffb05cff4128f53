package ca.valvinor.heathealth.services;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import ca.valvinor.heathealth.Constants;

/**
 * Entry point for push broadcasts. It hands each one to GCMIntentService under a wake lock and
 * reports RESULT_OK back to the broadcast sender.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(Constants.LogTag, "Received push message (GCMBroadcastReceiver::onReceive)");
        
        ComponentName componentName = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        startWakefulService(context, intent.setComponent(componentName));
        setResultCode(Activity.RESULT_OK);
    }
}
