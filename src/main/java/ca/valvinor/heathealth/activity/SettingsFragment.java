/*
 * Shows the settings screen as a dialog with a transparent window and its own animation, holding a
 * temperature-unit switch, a choice between two map kinds and links to about and privacy pages.
 * Each control reads its starting value from the CacheHelper singleton and writes every change
 * straight back to it, so there is no separate save step. The about and privacy links stack a
 * SettingsDetailFragment inside the dialog through its child fragment manager. When the dialog
 * stops, the hosting MainActivity's visible fragment has its onResume called again.
 */
package ca.valvinor.heathealth.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import ca.valvinor.heathealth.CacheHelper;
import ca.valvinor.heathealth.Commons;
import ca.valvinor.heathealth.Constants;
import ca.valvinor.heathealth.R;
import ca.valvinor.heathealth.domain.RegionSubscription;
import ca.valvinor.heathealth.infrastructure.CancellationToken;
import ca.valvinor.heathealth.services.HeatAlertService;

import java.util.List;

public class SettingsFragment extends DialogFragment {

	private CancellationToken _getHeatAlertRegionSubscriptionsCancellationToken;
	private ProgressBar _loadingActivityIndicator;
	private List<RegionSubscription> _regionSubscriptions;
	private RegionSubscriptionsAdapter _heatAlertRegionSubscriptionsAdapter;
	private ListView _heatAlertRegionSubscriptionsList;
	private HeatAlertService _heatAlertService;

	public SettingsFragment() {
		super();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The R.style.Dialog theme sets the dialog's look; its content comes from onCreateView.
		return new Dialog(getActivity(), R.style.Dialog);
	}

	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateDialog, so getDialog() already returns the dialog whose window
        // is being styled here.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
	
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) {
	    super.onCreateView(inflater, container, savedInstanceState);

	    
	    View view = inflater.inflate(R.layout.settings_screen, container, false);
	    Switch t_unit = (Switch)view.findViewById(R.id.t_unit);
	    
	    TextView aboutLabel = (TextView) view.findViewById(R.id.setting_about);
	    TextView privacyLabel = (TextView) view.findViewById(R.id.setting_privacy);

	    aboutLabel.setOnClickListener(new View.OnClickListener() {
	    	
	    	@Override
	    	public void onClick(View v) {
	    		// The subtitle is the app name, then the version name and build number, giving the
	    		// name followed by " v2.2.0 (2043)".
	    		StringBuilder buffer = new StringBuilder(getResources().getString(R.string.appName));
	    		buffer.append(" v").append("2.2.0").append(" (").append(2043).append(")");	    		
	    		showDetailFragment(Constants.ABOUT_URL, getString(R.string.about), buffer.toString());
	    	}
	    	
	    });

	    privacyLabel.setOnClickListener(new View.OnClickListener() {
	    	
	    	@Override
	    	public void onClick(View v) {
	    	    // The privacy page is opened with no version text, unlike the about page.
	    	    showDetailFragment(Constants.PRIVACY_URL, getString(R.string.privacy), null);
	    	}
	    });

	    // The stored value is applied before the listener is attached, so this initial setChecked
	    // writes nothing back.
	    t_unit.setChecked(CacheHelper.getInstance(getActivity().getApplicationContext()).getSettingsTemperature());
	    t_unit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The saved boolean always equals the new switch state.
				if(isChecked)
					CacheHelper.getInstance(getActivity().getApplicationContext()).saveSettingsTemperature(true);
				else
					CacheHelper.getInstance(getActivity().getApplicationContext()).saveSettingsTemperature(false);
		    }
	    });
	    
	    ImageView closeButton = (ImageView)view.findViewById(R.id.close_button);
	    closeButton.setOnClickListener(new View.OnClickListener(){
	    	@Override
	    	public void onClick(View v) {
	    		dismiss();
	    	}
	    });
	    
	    // hide map settings on BB
	    LinearLayout map_settings = (LinearLayout)view.findViewById(R.id.map_settings);
	    // When Commons.isBlackberry is true the whole map section is removed from layout and its
	    // radio buttons get no listeners, so the stored map setting is left as it is.
	    if(Commons.isBlackberry(getActivity())){
	    	map_settings.setVisibility(View.GONE);
	    }else{
			RadioButton rb_s = (RadioButton)view.findViewById(R.id.standard_map);
			RadioButton rb_o = (RadioButton)view.findViewById(R.id.open_street__map);
			// Each button saves only when it becomes checked; the uncheck event of the other
			// button is ignored, so one selection writes one value.
			rb_s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked)
						CacheHelper.getInstance(getActivity()).saveSettingsMap(CacheHelper.STANDARD);
				}
		    });
		    rb_o.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked)
						CacheHelper.getInstance(getActivity()).saveSettingsMap(CacheHelper.OPENSTREET);
				}
		    });
			map_settings.setVisibility(View.VISIBLE);
			// The listeners are already attached here, so this selection also saves. Any stored
			// value other than STANDARD selects the second button and is saved back as OPENSTREET.
			if(CacheHelper.getInstance(getActivity()).getSettingsMap() == CacheHelper.STANDARD){
				rb_s.setChecked(true);
				rb_o.setChecked(false);
			}
			else{
				rb_s.setChecked(false);
				rb_o.setChecked(true);
			}
	    }
	    return view;
	  }
	  
	  /**
	   * Adds the detail page over R.id.setting_container within this dialog and records it on the
	   * child back stack with an open transition; title and version text must be set before the
	   * commit.
	   */
	  public void showDetailFragment(String urlString, String urlTitle, String versionText){
		  FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		  SettingsDetailFragment settingsDetailFragment = new SettingsDetailFragment();
		  settingsDetailFragment.setUrlTitle(urlString, urlTitle);
		  settingsDetailFragment.setVersionText(versionText);
		  transaction.add(R.id.setting_container, settingsDetailFragment).addToBackStack(null)
			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit(); 
	  }
	       
	@Override
	public void onStop() {
		super.onStop();
	    ((MainActivity)getActivity()).getVisibleFragment().onResume();
	}
}
