package ca.valvinor.heathealth.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.valvinor.heathealth.CacheHelper;
import ca.valvinor.heathealth.R;
import ca.valvinor.heathealth.domain.Region;

/**
 * Tells, for temperature and for AQHI, the region whose data is shown and how long ago it was
 * updated, read from the closest regions that CacheHelper stamped when their data arrived.
 */
public class InfoDialogFragment extends InfoFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflateWithCloseButton(inflater, container, R.layout.info_dialog_fragment);

		CacheHelper cacheHelper = CacheHelper.getInstance(getActivity().getApplicationContext());
		showRegion(view, R.id.temperatureRegionLabel, R.id.temperatureUpdatedLabel, cacheHelper.getWeatherClosestRegion());
		showRegion(view, R.id.aqhiRegionLabel, R.id.aqhiUpdatedLabel, cacheHelper.getAQHIClosestRegion());

		return view;
	}

	/**
	 * A region whose data has not arrived yet is null, and both of its lines then show " - ".
	 */
	private void showRegion(View view, int regionLabelId, int updatedLabelId, Region region) {
		String timeAgo = CacheHelper.getInstance(getActivity().getApplicationContext()).getTimeAgo(region);

		((TextView) view.findViewById(regionLabelId)).setText(getString(R.string.infoRegion, region == null ? " - " : region.getName()));
		((TextView) view.findViewById(updatedLabelId)).setText(getString(R.string.infoUpdated, timeAgo));
	}
}
