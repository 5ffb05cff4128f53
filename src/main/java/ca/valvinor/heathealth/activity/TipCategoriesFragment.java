/*
 * Shows the plan-your-day grid of up to six tip category buttons and opens a TipsFragment dialog
 * for whichever one is tapped. Building the view reconfigures the MainActivity bars (bottom bar
 * hidden, back bar and right icon shown, title set), and onStop restores the action bar and hides
 * the back bar. One touch listener serves all six buttons: it dims a button on press and maps the
 * released button to a category code that is passed to TipsFragment in its arguments. Flags cached
 * on CacheHelper decide whether the sixth button and the share button are shown.
 */
package ca.valvinor.heathealth.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ca.valvinor.heathealth.CacheHelper;
import ca.valvinor.heathealth.Constants;
import ca.valvinor.heathealth.R;
import ca.valvinor.heathealth.WLog;
import ca.valvinor.heathealth.infrastructure.Throw;
import ca.valvinor.heathealth.views.TipCategoryButton;

public class TipCategoriesFragment extends AppFragment {

    //UI components
    private TipCategoryButton _tipCategory1Button;
    private TipCategoryButton _tipCategory2Button;
    private TipCategoryButton _tipCategory3Button;
    private TipCategoryButton _tipCategory4Button;
    private TipCategoryButton _tipCategory5Button;
    private TipCategoryButton _tipCategory6Button;
    private View _shareButton;


	public TipCategoriesFragment() {
		super();
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);		

	    ((MainActivity)getActivity()).displayBottomBar(false);
		((MainActivity)getActivity()).hideActionBar();		
		((MainActivity)getActivity()).showBackBar();	
		((MainActivity)getActivity()).setActionBarTitle(getResources().getString(R.string.planYourDay));		
		((MainActivity)getActivity()).showRightIcon();		
	
		View view = inflater.inflate(R.layout.tip_categories_screen, container, false);
        _tipCategory1Button = (TipCategoryButton)view.findViewById(R.id.tipCategory1Button);
        _tipCategory2Button = (TipCategoryButton)view.findViewById(R.id.tipCategory2Button);
        _tipCategory3Button = (TipCategoryButton)view.findViewById(R.id.tipCategory3Button);
        _tipCategory4Button = (TipCategoryButton)view.findViewById(R.id.tipCategory4Button);
        _tipCategory5Button = (TipCategoryButton)view.findViewById(R.id.tipCategory5Button);
        _tipCategory6Button = (TipCategoryButton)view.findViewById(R.id.tipCategory6Button);
        
        // The sixth category uses INVISIBLE rather than GONE, so it still takes up its space in
        // the layout when hidden.
        boolean panEnabled = CacheHelper.getInstance(getActivity().getApplicationContext()).mPanOn;
        if(panEnabled)
        	_tipCategory6Button.setVisibility(View.VISIBLE);
        else
        	_tipCategory6Button.setVisibility(View.INVISIBLE);
        
        _shareButton = view.findViewById(R.id.sharesButton);
        _shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the system chooser for a plain-text share.
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, "The status update text");
				startActivity(Intent.createChooser(intent, "Dialog title text"));
				
			}
		});
        
        // dims a category button while pressed and opens its tips on release
        View.OnTouchListener tipButtonListener = new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				WLog.d(Constants.LogTag, String.format("Action: %s", event.toString()));

				// getAction is compared whole, so pointer-specific actions from multi-touch fall
				// to the default branch.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
                    v.setAlpha(0.5f);
                    break;
               
				case MotionEvent.ACTION_UP:
					WLog.d(Constants.LogTag, "==== Action masked: " + event.getActionMasked() + " (TipCategoriesFragment::onTouch)");
					// Maps the released view by identity to its code, e.g. the third button gives
					// TC03; a view that is none of the six reaches
					// Throw.unsupportedOperationException, whose generic String return lets it sit
					// inside the conditional.
					String category = v == _tipCategory1Button ? "TC01" :
						v == _tipCategory2Button ? "TC02" :
						v == _tipCategory3Button ? "TC03" :
						v == _tipCategory4Button ? "TC04" :
						v == _tipCategory5Button ? "TC05" :
						v == _tipCategory6Button ? "TC06" :
						Throw.<String>unsupportedOperationException("Unknown view");
                	
                	DialogFragment screenFragment = new TipsFragment();
                	
                	Bundle bundle = new Bundle();
                	// TipsFragment reads this same categoryCode key from its arguments in
                	// onCreateView.
                	bundle.putString("categoryCode", category);
                	screenFragment.setArguments(bundle);
                    
                	// The dialog is shown with no fragment tag.
                	screenFragment.show(getFragmentManager(), null);
                	v.setAlpha(1.0f);
                    break;

				// A cancelled gesture, such as a press taken over by a scrolling parent, also
				// restores full opacity so the button does not stay dimmed.
				case MotionEvent.ACTION_CANCEL:
					v.setAlpha(1.0f);
					break;
                    
                default:
                	break;
                }
				
				// Returning true consumes every event, including ACTION_DOWN, which is what lets
				// this listener receive the later ACTION_UP; it also keeps the buttons' own click
				// handling from running.
				return true;
			}
        	
        };
        
        _tipCategory1Button.setOnTouchListener(tipButtonListener);
        _tipCategory2Button.setOnTouchListener(tipButtonListener);
        _tipCategory3Button.setOnTouchListener(tipButtonListener);
        _tipCategory4Button.setOnTouchListener(tipButtonListener);
        _tipCategory5Button.setOnTouchListener(tipButtonListener);
        _tipCategory6Button.setOnTouchListener(tipButtonListener);
        
		return view;
	}					
	
	@Override
	public void onStop() {
		// Undoes the bar changes made in onCreateView.
		super.onStop();

		((MainActivity)getActivity()).showActionBar();
		((MainActivity)getActivity()).hideBackBar();
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		// Visibility is refreshed on every resume, so a changed mShareOn flag takes effect when
		// returning to this screen; INVISIBLE keeps the button's layout space.
		boolean shareEnabled = CacheHelper.getInstance(getActivity().getApplicationContext()).mShareOn;
		if(shareEnabled)
			_shareButton.setVisibility(View.VISIBLE);
		else
			_shareButton.setVisibility(View.INVISIBLE);
	}
}
