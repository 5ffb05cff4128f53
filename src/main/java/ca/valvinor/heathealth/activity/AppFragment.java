/*
 * Base fragment for the app's screens: onCreate reports a page view to AnalyticsManager under the
 * concrete subclass's simple class name, and the helpers return the fragment's arguments bundle
 * or, when none was set, the saved-instance-state bundle.
 */
package ca.valvinor.heathealth.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ca.valvinor.heathealth.analytics.AnalyticsManager;

public class AppFragment  extends Fragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// Send page view to analytics
		String fragmentName = this.getClass().getSimpleName();
		AnalyticsManager.getInstance(getActivity().getApplicationContext()).sendPageView(fragmentName);
	}
	
	protected boolean hasArgumentsOrSavedInstanceStateBundle(Bundle savedInstanceState) {
		return (getArgumentsOrSavedInstanceStateBundle(savedInstanceState) != null);
	}
	
	protected Bundle getArgumentsOrSavedInstanceStateBundle(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		if (bundle == null) {
			bundle = savedInstanceState;
		}
		return bundle;
	}	
	
	public void onFragmentResume()
	{
		
	}

}
