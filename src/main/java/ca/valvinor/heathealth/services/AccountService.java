/*
 * Registers this device's push notification token with the backend. The request runs on an
 * AppServiceAsyncTask, which checks connectivity first; the device's ANDROID_ID and the token are
 * formatted into a path and POSTed with no body. The returned Task completes with null on success
 * or fails with the error.
 */
package ca.valvinor.heathealth.services;

import android.content.Context;
import android.provider.Settings;

import bolts.Task;

import ca.valvinor.heathealth.Constants;
import ca.valvinor.heathealth.WLog;
import ca.valvinor.heathealth.activity.MainActivity;
import ca.valvinor.heathealth.domain.errors.ServiceException;
import ca.valvinor.heathealth.infrastructure.AppServiceAsyncTask;
import ca.valvinor.heathealth.infrastructure.CancellationToken;
import ca.valvinor.heathealth.infrastructure.Preconditions;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public class AccountService extends AppService {

	/**
	 * Used to read the device ID from the content resolver on the worker thread; the constructor
	 * rejects null.
	 */
	private final Context _appContext;

	public AccountService(Context appContext) {
		Preconditions.shouldNotBeNull(appContext, "globalContext");

		_appContext = appContext;
	}

	// Sends the push notification token to the server
	public Task<Object> registerPushNotificationsToken(final String deviceToken, CancellationToken cancellationToken, MainActivity context) {

		Preconditions.shouldNotBeNull(deviceToken, "deviceToken");

		WLog.i(Constants.LogTag, "Registering push notifications device token.... (AccountService::registerPushNotificationsToken)");

		// The MainActivity serves only as the task's connectivity-check context, while the device
		// ID is read through the context given to the constructor.
		AppServiceAsyncTask<Object> operation = new AppServiceAsyncTask<Object>("Register Push Notifications Token", cancellationToken, context) {
			@Override
            protected Object onDoInBackground() throws ServiceException, JSONException, UnsupportedEncodingException {

				String deviceID = Settings.Secure.getString(_appContext.getContentResolver(),
						Settings.Secure.ANDROID_ID);

            	// REGISTER_PUSH_NOTIFICATION must take two placeholders in order, device ID then
            	// token; postToServicePath prefixes the base URL, and the response body is
            	// ignored.
            	AccountService.this.postToServicePath(String.format(Constants.REGISTER_PUSH_NOTIFICATION, deviceID, deviceToken), true);

                return null;
            }
		};

		return executeOperation(operation);
	}
}
