/*
 * Lets the user choose a region from a Spinner and switches among three display states: loading
 * shows only a progress bar, errored shows only a retry button, and loaded shows the Spinner. A
 * host drives it with markAsLoading, markAsErrored and setAvailableRegions. The host learns of
 * user actions through a RegionPickerDelegate: picking an item reports its index, and tapping
 * retry asks for the regions again.
 */
package ca.valvinor.heathealth.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import ca.valvinor.heathealth.R;

import java.util.List;

public class RegionPicker extends FrameLayout {
	private boolean _isLoading;
	private boolean _isErrored;
	private List<String> _availableRegions;
	private RegionPickerDelegate _delegate;
	
	private ProgressBar _loadingActivityIndicator;
	private Button _retryButton;
	private Spinner _availableRegionsPicker;
	
	public RegionPicker(Context context) {
		super(context);
		
		initializeView(context, null);
	}

	public RegionPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initializeView(context, null);
	}

	public RegionPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initializeView(context, null);
	}

	public boolean isLoading() {
		return _isLoading;
	}
	
	private void setIsLoading(boolean isLoading) {
		_isLoading = isLoading;

		// The retry button is hidden in both branches, so entering or leaving loading also removes
		// a visible error button.
		_retryButton.setVisibility(View.INVISIBLE);
		if (isLoading) {
			_loadingActivityIndicator.setVisibility(View.VISIBLE);
			_availableRegionsPicker.setVisibility(View.INVISIBLE);
		} else {
			_loadingActivityIndicator.setVisibility(View.INVISIBLE);
			_availableRegionsPicker.setVisibility(View.VISIBLE);
		}
	}
	
	public boolean isErrored() {
		return _isErrored;
	}
	
	private void setIsErrored(boolean isErrored) {
		_isErrored = isErrored;
		
		if (isErrored) {
			_retryButton.setVisibility(View.VISIBLE);
			_availableRegionsPicker.setVisibility(View.INVISIBLE);
			_loadingActivityIndicator.setVisibility(View.INVISIBLE);
		} else {
			_retryButton.setVisibility(View.INVISIBLE);
		}
	}
	
	public boolean isLoaded() {
		return (_availableRegions != null);
	}
	
	public void setAvailableRegions(List<String> availableRegions) {
		_availableRegions = availableRegions;
		// Keeps the selection within the new list: with index 4 selected and three regions
		// supplied, min(4, 2) selects 2; a null list throws NullPointerException at size().
		setCurrentRegionIndex(Math.min(getCurrentRegionIndex(), _availableRegions.size() - 1));
		setIsLoading(false);
		setIsErrored(false);
		
		// The adapter wraps the given list object and shows its entries with the platform's simple
		// spinner item layouts.
		ArrayAdapter<String> availableRegionsAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, _availableRegions);
		availableRegionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_availableRegionsPicker.setAdapter(availableRegionsAdapter);
	}
	
	public int getCurrentRegionIndex() {
		// The Spinner reports AdapterView.INVALID_POSITION (-1) while nothing is selected.
		return _availableRegionsPicker.getSelectedItemPosition();
	}
	
	public void setCurrentRegionIndex(int currentRegionIndex) {
		_availableRegionsPicker.setSelection(currentRegionIndex);
		// Selecting a region also hides the progress bar, though the loading flag is left
		// unchanged.
		_loadingActivityIndicator.setVisibility(View.INVISIBLE);
	}
	
	public RegionPickerDelegate getDelegate() {
		return _delegate;
	}
	
	public void setDelegate(RegionPickerDelegate delegate) {
		_delegate = delegate;
	}
	
	public void markAsLoading() {
		setIsLoading(true);
	}
	
	public void markAsErrored() {
		setIsErrored(true);
	}
	
	private void initializeView(Context context, AttributeSet attributeSet) {
		View pickerView = View.inflate(getContext(), R.layout.region_picker_view, this);
		_loadingActivityIndicator = (ProgressBar)pickerView.findViewById(R.id.loadingActivityIndicator);
		_availableRegionsPicker = (Spinner)pickerView.findViewById(R.id.availableRegionsPicker);
		_retryButton = (Button)pickerView.findViewById(R.id.retryButton);
		
		_availableRegionsPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int selectedIndex, long id) {
				// The delegate is optional; with none set, selections and retry taps are ignored.
				if (_delegate != null) {
					_delegate.regionWasSelected(selectedIndex);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		_retryButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view) {
				if (_delegate != null) {
					_delegate.requestAvailableRegions();
				}
			}
		});
	}
	
	public interface RegionPickerDelegate {
		public void requestAvailableRegions();
		
		public void locateUser();
		
		public void regionWasSelected(int selectedIndex);
	}

}
