/*
 * Pop-up dialog listing active heat and AQHI alerts held in the CacheHelper singleton.
 * onCreateView asks the cache which alert kinds to show, then chooses one of three layouts: both,
 * heat only, or otherwise AQHI only. Each layout sets the title, shows or hides each city list and
 * message, and fills them from the cached alert objects. updateCities turns region codes into
 * bullet-point rows by looking up region names. The change-settings link sends MainActivity to the
 * heat alert info screen and closes the pop-up.
 */
package ca.valvinor.heathealth.activity;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.valvinor.heathealth.CacheHelper;
import ca.valvinor.heathealth.R;

import java.util.ArrayList;

public class AlertPopUpFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		return new Dialog(getActivity(), R.style.Dialog);
	}

	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
 
		// getDialog() has a window by this point because onCreateDialog has already run; the
		// animation style and transparent background are applied to it here.
		getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_alert_pop_up, container, false);

		View changeSettings = (View) view.findViewById(R.id.change_setting);
		
		final TextView title =  (TextView) view.findViewById(R.id.alert_pop_title);
		
		ImageView close_button = (ImageView) view.findViewById(R.id.close_button);
		close_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});	
		
		LinearLayout heatCities =  (LinearLayout) view.findViewById(R.id.heat_cities);
		LinearLayout aqhiCities =  (LinearLayout) view.findViewById(R.id.aqhi_cities);
		
		TextView heatContent =  (TextView) view.findViewById(R.id.heat_alert_content);
		TextView aqhiContent =  (TextView) view.findViewById(R.id.aqhi_alert_content);
		
		boolean showHeatAlert = CacheHelper.getInstance(this.getActivity().getApplicationContext()).checkIfShowHeatAlert();
		boolean showAQHIAlert = CacheHelper.getInstance(this.getActivity().getApplicationContext()).checkIfShowAQHIAlert();
		// The final else runs whenever showHeatAlert is false, whatever showAQHIAlert returned.
		if(showHeatAlert && showAQHIAlert){
			// The title is built from three string resources joined by single spaces, in the order
			// heatAnd, aqhi, alertEffect.
			title.setText(getResources().getString(R.string.heatAnd) + " " + getResources().getString(R.string.aqhi) + " " +getResources().getString(R.string.alertEffect) );
			
			heatCities.setVisibility(View.VISIBLE);
			aqhiCities.setVisibility(View.VISIBLE);
			
			heatContent.setVisibility(View.VISIBLE);
			aqhiContent.setVisibility(View.VISIBLE);
			
			updateCities(heatCities, CacheHelper.getInstance(this.getActivity().getApplicationContext()).mHeatAlerts.mCities);
			updateCities(aqhiCities, CacheHelper.getInstance(this.getActivity().getApplicationContext()).mAQHIAlerts.mCities);
			
			// The cached msg is appended after a bold label inside the string passed to
			// Html.fromHtml, so any markup in msg is rendered as HTML too.
			heatContent.setText(Html.fromHtml("<b>"+getResources().getString(R.string.heatAlert)+" </b>"+CacheHelper.getInstance(this.getActivity().getApplicationContext()).mHeatAlerts.msg));
			aqhiContent.setText(Html.fromHtml("<b>"+getResources().getString(R.string.aqhiAlert)+" </b>"+CacheHelper.getInstance(this.getActivity().getApplicationContext()).mAQHIAlerts.msg));
			
		}else if(showHeatAlert){
			title.setText(getResources().getString(R.string.heat) + " " + getResources().getString(R.string.alertEffect) );
			
			heatCities.setVisibility(View.VISIBLE);
			aqhiCities.setVisibility(View.GONE);
			
			heatContent.setVisibility(View.VISIBLE);
			aqhiContent.setVisibility(View.GONE);
			
			updateCities(heatCities, CacheHelper.getInstance(this.getActivity().getApplicationContext()).mHeatAlerts.mCities);
			
			heatContent.setText(Html.fromHtml("<b>"+getResources().getString(R.string.heatAlert)+" </b>"+CacheHelper.getInstance(this.getActivity().getApplicationContext()).mHeatAlerts.msg));
		}else{
			title.setText(getResources().getString(R.string.aqhi) + " " + getResources().getString(R.string.alertEffect));
			
			heatCities.setVisibility(View.GONE);
			aqhiCities.setVisibility(View.VISIBLE);
			
			heatContent.setVisibility(View.GONE);
			aqhiContent.setVisibility(View.VISIBLE);
			
			updateCities(aqhiCities, CacheHelper.getInstance(this.getActivity().getApplicationContext()).mAQHIAlerts.mCities);
			
			aqhiContent.setText(Html.fromHtml("<b>"+getResources().getString(R.string.aqhiAlert)+" </b>"+CacheHelper.getInstance(this.getActivity().getApplicationContext()).mAQHIAlerts.msg));
		}
		changeSettings.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				((MainActivity) getActivity()).navigateToScreen(Screen.HeatAlertInfo);
				// Navigation is requested first, and then the pop-up closes itself.
				dismiss();
			}
		});
		
		return view;
	}
	
	/**
	 * A null or empty list adds nothing. Codes whose region name lookup returns null are skipped,
	 * so ["A","B"] with only A known adds one row, "• " plus A's name. Rows are appended without
	 * clearing the layout's existing children.
	 */
	private void updateCities(LinearLayout layout, ArrayList<String> regionCodes){
		if(regionCodes == null || regionCodes.isEmpty()){
			return;
		}
		for (String regionCode : regionCodes) {
			String region = CacheHelper.getInstance(getActivity().getApplicationContext()).getRegionName(regionCode);
			if (region != null){
				TextView txtCity = new TextView(getActivity().getApplicationContext());
				txtCity.setText("\u2022 "+region);
				txtCity.setTextColor(getResources().getColor(R.color.title_color));
				// Text size is set in scaled pixels, so it follows the user's font-size setting.
				txtCity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				layout.addView(txtCity);
			}
		}
	}
}
