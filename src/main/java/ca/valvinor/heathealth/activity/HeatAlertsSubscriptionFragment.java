/*
 * Screen for managing heat alert region subscriptions. onCreateView resolves the HeatAlertService,
 * lists the cached regions through a RegionSubscriptionsAdapter, and wires a button that opens
 * HeatAlertsInfoFragment as a dialog. onResume switches MainActivity to a back bar with a title,
 * and onStop restores the action bar and cancels any pending fetch token. onPause has CacheHelper
 * save the regions. subscribe sends _regionSubscriptions to the service and, on success, shows a
 * confirmation dialog whose OK button pops the back stack.
 */
package ca.valvinor.heathealth.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import ca.valvinor.heathealth.App;
import ca.valvinor.heathealth.CacheHelper;
import ca.valvinor.heathealth.Constants;
import ca.valvinor.heathealth.R;
import ca.valvinor.heathealth.WLog;
import ca.valvinor.heathealth.domain.Region;
import ca.valvinor.heathealth.domain.RegionSubscription;
import ca.valvinor.heathealth.infrastructure.CancellationToken;
import ca.valvinor.heathealth.services.HeatAlertService;
import ca.valvinor.heathealth.services.ServiceLocator;

import java.util.List;

public class HeatAlertsSubscriptionFragment extends AppFragment {

	private LayoutInflater _inflater;

	private HeatAlertService _heatAlertService;
	private ListView _regionSubscriptionsList;
	private RegionSubscriptionsAdapter _regionSubscriptionsAdapter;

	private View _loadingActivityIndicatorContainer;

	private CancellationToken _subscribeCancellationToken;
	private CancellationToken _getHeatAlertRegionSubscriptionsCancellationToken;

	private List<RegionSubscription> _regionSubscriptions;
	private List<Region> _regions;

	private boolean _isLoaded;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		_heatAlertService = ServiceLocator.resolveHeatAlertService();

		_inflater = inflater;

		View view = inflater.inflate(R.layout.heat_alerts_subscription_dialog, container, false);
		_loadingActivityIndicatorContainer = view.findViewById(R.id.loadingActivityIndicatorContainer);
		_regionSubscriptionsList = (ListView) view.findViewById(R.id.regionSubscriptionsList);

		
		// The region list comes straight from the cache's regions object, not from the service.
		_regions = CacheHelper.getInstance(getActivity().getApplicationContext()).getRegions().regions;

		_regionSubscriptionsAdapter = new RegionSubscriptionsAdapter(getActivity(), _regions, _inflater);
		_regionSubscriptionsList.setAdapter(_regionSubscriptionsAdapter);
		
		TextView btnMore = (TextView)view.findViewById(R.id.more_button);
		btnMore.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HeatAlertsInfoFragment dialog = new HeatAlertsInfoFragment();
				// The dialog is shown under its class's simple name as the fragment tag.
				final String fragmentTag = HeatAlertsInfoFragment.class.getSimpleName();
                dialog.show(getFragmentManager(), fragmentTag);
			}
		});

		return view;
	}
	
	@Override
	public void onStop() {

		// The token is cancelled only if one is pending, then cleared so a later onStop does not
		// cancel it again.
		if (_getHeatAlertRegionSubscriptionsCancellationToken != null) {
			_getHeatAlertRegionSubscriptionsCancellationToken.cancel();
			_getHeatAlertRegionSubscriptionsCancellationToken = null;
		}
		((MainActivity)getActivity()).showActionBar();
		((MainActivity)getActivity()).hideBackBar();

		super.onStop();
	}


	@Override
	public void onPause() {
		super.onPause();
		// Saving in onPause means the regions are written each time the screen leaves the
		// foreground, before onStop runs.
		CacheHelper.getInstance(getActivity().getApplicationContext()).saveRegions();
	}


	private void subscribe() {

		WLog.d(Constants.LogTag, "Requesting push notification permissions... (HeatAlertsSubscriptionFragment::subscribe)");

		// Each call creates a fresh token and keeps it in a field, replacing any earlier one.
		_subscribeCancellationToken = new CancellationToken();

		_heatAlertService.storeRegionSubscriptions(_regionSubscriptions, _subscribeCancellationToken, App.getAppContext()).continueWith(new Continuation<Object, Object>() {

			@Override
			public Object then(Task<Object> task) throws Exception {
				// Only a task that was neither cancelled nor faulted shows the confirmation;
				// otherwise the continuation returns null and shows nothing.
				if (!task.isCancelled() && !task.isFaulted()) {

					new AlertDialog.Builder(getActivity())
					.setTitle("Subscribed Successfully")
					.setMessage("You will be alerted when heat alerts happen in your chosen regions")
					.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// OK pops the top back-stack entry, leaving this screen.
							getActivity().getSupportFragmentManager().popBackStack();
						}
					})
					.show();

				}

				return null;
			}
		});
	}
	
	@Override
	public void onResume() {
		// The bottom bar and action bar are hidden, and the back bar is shown with its right icon
		// and the manageAlerts title; onStop shows the action bar and hides the back bar again.
		super.onResume();
		((MainActivity)getActivity()).displayBottomBar(false);
		((MainActivity)getActivity()).hideActionBar();
		((MainActivity)getActivity()).showBackBar();
		((MainActivity)getActivity()).showRightIcon();
		((MainActivity)getActivity()).setActionBarTitle(getResources().getString(R.string.manageAlerts));
	}

}
