package ca.valvinor.heathealth.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.valvinor.heathealth.R;

/**
 * Explains what heat alerts are and how the region switches of the heat-alerts screen choose
 * which alerts show. All of its text is static.
 */
public class HeatAlertsInfoFragment extends InfoFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflateWithCloseButton(inflater, container, R.layout.heat_alerts_info_fragment);
	}
}
