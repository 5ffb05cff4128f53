/*
 * List adapter for region rows that show a name and a subscription switch. Flipping a switch
 * writes isSubscribed straight to the Region object held in the adapter's list, so the caller
 * reads the choices from that list.
 */
package ca.valvinor.heathealth.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import ca.valvinor.heathealth.R;
import ca.valvinor.heathealth.domain.Region;

import java.util.List;

public class RegionSubscriptionsAdapter extends ArrayAdapter<Region> {

	private final LayoutInflater _inflater;

	public RegionSubscriptionsAdapter(Context context, List<Region> regions, LayoutInflater inflater) {
		super(context,R.layout.region_subscription_list_item, regions);

		_inflater  = inflater;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		final Region region = this.getItem(position);

		if(rowView == null) {
			rowView = this._inflater.inflate(R.layout.region_subscription_list_item, parent, false);
		}

		TextView regionNameLabel = (TextView)rowView.findViewById(R.id.regionNameLabel);
		Switch isSubscribedSwitch = (Switch)rowView.findViewById(R.id.isSubscribedSwitch);

		// Recycled rows still carry the previous row's listener; clearing it first keeps
		// setChecked from writing this state into the old region.
		isSubscribedSwitch.setOnCheckedChangeListener(null);

		regionNameLabel.setText(region.getName());
		isSubscribedSwitch.setChecked(region.isSubscribed);

		// The listener captures this row's final region, so each toggle updates only the region
		// now bound to the row.
		isSubscribedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				region.isSubscribed = isChecked;
			}
		});

		return rowView;
	}
}
