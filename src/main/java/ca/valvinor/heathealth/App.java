/*
 * Starts crash reporting and then stores the application Context for getAppContext. It then passes
 * that same Context to Bootstrapper, so the services exist before any other component runs.
 */
package ca.valvinor.heathealth;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class App extends Application {

	private static Context _AppContext;

	public static Context getAppContext() { return _AppContext; }

	@Override
	public void onCreate() {
		super.onCreate();

		Fabric.with(this, new Crashlytics());

        _AppContext = this;

		Bootstrapper.initialize(_AppContext);
	}
}
