/*
 * Reads and stores this device's heat alert region subscriptions on the service, and shows heat
 * alerts as system notifications. The device is identified by the Android secure ANDROID_ID, read
 * through the application context kept from the constructor. Both network methods put that ID into
 * their request paths, and their work runs as AppServiceAsyncTask instances handed to
 * executeOperation. getHeatAlertRegionSubscriptions returns every region with a subscribed flag,
 * and storeRegionSubscriptions sends back only the codes of the subscribed ones.
 * postHeatAlertNotification runs directly on the caller's thread and makes no network request.
 */
package ca.valvinor.heathealth.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import bolts.Task;

import ca.valvinor.heathealth.Constants;
import ca.valvinor.heathealth.R;
import ca.valvinor.heathealth.WLog;
import ca.valvinor.heathealth.activity.MainActivity;
import ca.valvinor.heathealth.dal.JSONHelper;
import ca.valvinor.heathealth.domain.HeatAlert;
import ca.valvinor.heathealth.domain.Region;
import ca.valvinor.heathealth.domain.RegionSubscription;
import ca.valvinor.heathealth.domain.errors.ServiceException;
import ca.valvinor.heathealth.infrastructure.AppServiceAsyncTask;
import ca.valvinor.heathealth.infrastructure.CancellationToken;
import ca.valvinor.heathealth.infrastructure.Preconditions;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HeatAlertService extends AppService
{
	// ====================================================================================================
	// Fields
	// ====================================================================================================

	private final Context _appContext;

	// ====================================================================================================
	// Constructor
	// ====================================================================================================

	public HeatAlertService(Context appContext)
	{
		// Kept for the device ID lookup and for building notifications, separately from the
		// per-call context each task receives.
		this._appContext = appContext;
	}
	
	// ====================================================================================================
	// Methods - Public
	// ====================================================================================================

	// GetHeatAlertRegionSubscriptions
	//----------------------------------------------------------------------------------------------------
	public Task<List<RegionSubscription>> getHeatAlertRegionSubscriptions(CancellationToken cancellationToken, Context context)
	{
		WLog.i(Constants.LogTag, "Fetching heat alert region subscriptions..... (HeatAlertService::getHeatAlertRegionSubscriptions)");

		return executeOperation(new AppServiceAsyncTask<List<RegionSubscription>>("Get Region Subscriptions", cancellationToken, context)
		{
			@Override
			protected List<RegionSubscription> onDoInBackground() throws ServiceException, JSONException, UnsupportedEncodingException
			{
				WLog.i(Constants.LogTag, "Heat alert region subscriptions retrieved (HeatAlertService::onDoInBackground)");

				// The same ANDROID_ID lookup is repeated in storeRegionSubscriptions, so reads and
				// stores address the same device path.
				String deviceID = Settings.Secure.getString(_appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
				String responseContent = getContentAtServicePath(String.format(Constants.HEAT_ALERT_SUBSCRIPTION, deviceID), true);

				JSONTokener tokener = new JSONTokener(responseContent);
				JSONArray regionSubscriptionsJSON = new JSONArray(tokener);

				List<RegionSubscription> regionSubscriptions = new ArrayList<RegionSubscription>(regionSubscriptionsJSON.length());

				for(int rs = 0; rs < regionSubscriptionsJSON.length(); rs++)
				{
					JSONObject regionSubscriptionJSON = regionSubscriptionsJSON.getJSONObject(rs);

					// Each element needs a region object and a boolean subscribed flag; getBoolean
					// throws JSONException if the flag is missing or cannot be read as a boolean.
					JSONObject regionJSON = regionSubscriptionJSON.getJSONObject("region");

					Region heatAlertRegion = JSONHelper.parseRegionJSON(regionJSON);
					boolean isSubscribed = regionSubscriptionJSON.getBoolean("subscribed");

					RegionSubscription regionSubscription = new RegionSubscription(heatAlertRegion, isSubscribed);

					regionSubscriptions.add(regionSubscription);
				}

				return regionSubscriptions;
			}
		});
	}
	
	// StoreRegionSubscriptions
	//----------------------------------------------------------------------------------------------------
	public Task<Object> storeRegionSubscriptions(final List<RegionSubscription> regionSubscriptions, CancellationToken cancellationToken, Context context)
	{	
		WLog.i(Constants.LogTag, "Storing region subscriptions..... (HeatAlertService::storeRegionSubscriptions)");

		return executeOperation(new AppServiceAsyncTask<Object>("Store Region Subscriptions", cancellationToken, context)
		{
			@Override
			protected Object onDoInBackground() throws ServiceException, JSONException, UnsupportedEncodingException
			{
				StringBuilder regionCodesStringBuilder = new StringBuilder();
				
				// Create a comma separated list of subscribed region codes
				for(RegionSubscription regionSubscription : regionSubscriptions)
				{
					if(regionSubscription.isSubscribed())
					{
						regionCodesStringBuilder.append(String.format("%s,", regionSubscription.getRegion().getCode()));
					}
				}
				
				// Remove any trailing comma
				if(regionCodesStringBuilder.length() > 0 &&
				   regionCodesStringBuilder
					.substring(regionCodesStringBuilder.length() - 1, regionCodesStringBuilder.length())
					.equals(","))
				{
					// Trace: with ON and NB subscribed and QC not, the builder holds ON,NB, and
					// this deletes the last character to give ON,NB. With no subscriptions, the
					// length check skips this step and regionCodes is the empty string, which is
					// still posted.
					regionCodesStringBuilder.delete(regionCodesStringBuilder.length() - 1, regionCodesStringBuilder.length());
				}
				
				String regionCodes = regionCodesStringBuilder.toString();

				String deviceID = Settings.Secure.getString(_appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
				// The device ID and the code list fill the path template in that order. The whole
				// subscription set is sent in one request, and unsubscribed regions are simply
				// left out of the list.
				postToServicePath(String.format(Constants.HEAT_ALERT_REGION_SUBSCRIPTION, deviceID, regionCodes), true);

				WLog.i(Constants.LogTag, "Region subscriptions stored successfully (HeatAlertService::onDoInBackground)");

				// The Task<Object> carries no value; callers can only use it to learn of
				// completion or failure.
				return null;
			}
		});
	}

	// PostHeatAlertNotification
	//----------------------------------------------------------------------------------------------------
	public void postHeatAlertNotification(String regionCode, HeatAlert heatAlert)
	{
		// heatAlert supplies the title and the text, so it must not be null.
		Preconditions.shouldNotBeNull(heatAlert, "heatAlert");

		Intent launchAppIntent = new Intent(this._appContext, MainActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT means repeated posts reuse one PendingIntent
		// that opens MainActivity, updating it instead of creating another.
		PendingIntent launchAppPendingIntent = PendingIntent.getActivity(this._appContext, 0, launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		// The description is set both as the collapsed content text and as the expanded big-text
		// body, so long alerts can be read in full when the notification is expanded.
		style.bigText(heatAlert.getDescription());

		Notification notification =
			new NotificationCompat.Builder(this._appContext)
					.setStyle(style)
					.setSmallIcon(R.drawable.icon_launcher)
					.setContentTitle(heatAlert.getTitle())
					.setContentText(heatAlert.getDescription())
					.setContentIntent(launchAppPendingIntent)
					.build();

		NotificationManager notificationManager = (NotificationManager)this._appContext.getSystemService(Context.NOTIFICATION_SERVICE);

		// A fixed ID means each new alert replaces the one already shown rather than stacking,
		// whatever its region.
		int notificationID = 1;
		notificationManager.notify(notificationID, notification);
	}
}
