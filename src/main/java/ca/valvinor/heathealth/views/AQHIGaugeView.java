/*
 * Shows an air quality gauge as one of eleven images inside an inflated layout. setAqhiLevel picks
 * the image for a level and ends the loading state, while setIsLoading hides or shows that image.
 * Every constructor calls initializeView, which sets up the image view and the level-to-image list
 * that the setters depend on.
 */
package ca.valvinor.heathealth.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ca.valvinor.heathealth.R;
import ca.valvinor.heathealth.infrastructure.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class AQHIGaugeView extends FrameLayout {
	private boolean _isLoading;
	private float _aqhiLevel;
	private List<Integer> _aqhiLevelImages;
	private List<String> _aqhiLevelStrings;
	
	private ImageView _currentLevelImageView;
	
	public AQHIGaugeView(Context context) {
		super(context);
		initializeView(context, null);
	}

	public AQHIGaugeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeView(context, null);
	}

	public AQHIGaugeView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initializeView(context, null);
	}

	public boolean isLoading() {
		return _isLoading;
	}
	
	public void setIsLoading(boolean isLoading) {
		_isLoading = isLoading;
		_currentLevelImageView.setVisibility(ViewUtils.boolToVisibilityInvisible(!_isLoading));
	}
	
	public float getAqhiLevel() {
		return _aqhiLevel;
	}

	public void setAqhiLevel(int aqhiLevel) {
		int roundedAqhiLevel = Math.round(aqhiLevel);
		// Levels below 1 have no image and are rejected before any state changes, so a failed call
		// leaves the previous level and image in place.
		if (roundedAqhiLevel < 1) {
			throw new IllegalArgumentException(String.format("AQHI level must be at least 1, but was %d", roundedAqhiLevel));
		}
		_aqhiLevel = roundedAqhiLevel;
		
		// Levels above 11 share the last gauge image
		int aqhiLevelIndex = roundedAqhiLevel - 1;
		// Clamps the zero-based index to 10, the last of the eleven images: level 3 uses index 2,
		// while level 15 gives index 14, which is clamped to 10.
		aqhiLevelIndex = aqhiLevelIndex > 10 ? 10 : aqhiLevelIndex;
		_currentLevelImageView.setImageResource(_aqhiLevelImages.get(aqhiLevelIndex));
		// Setting a level also ends the loading state, so callers need not call
		// setIsLoading(false) themselves.
		setIsLoading(false);
	}
	
	private void initializeView(Context context, AttributeSet attributeSet) {
		_aqhiLevelImages = new ArrayList<Integer>(11);
		
		View gaugeView = View.inflate(getContext(), R.layout.aqhi_gauge_view, this);
		_currentLevelImageView = (ImageView)gaugeView.findViewById(R.id.currentLevelImageView);
		
		// Order matters: position i holds the image for level i + 1, matching the index arithmetic
		// in setAqhiLevel.
		_aqhiLevelImages.add(R.drawable.aqhi_gauge_value1);
		_aqhiLevelImages.add(R.drawable.aqhi_gauge_value2);
		_aqhiLevelImages.add(R.drawable.aqhi_gauge_value3);
		_aqhiLevelImages.add(R.drawable.aqhi_gauge_value4);
		_aqhiLevelImages.add(R.drawable.aqhi_gauge_value5);
		_aqhiLevelImages.add(R.drawable.aqhi_gauge_value6);
		_aqhiLevelImages.add(R.drawable.aqhi_gauge_value7);
		_aqhiLevelImages.add(R.drawable.aqhi_gauge_value8);
		_aqhiLevelImages.add(R.drawable.aqhi_gauge_value9);
		_aqhiLevelImages.add(R.drawable.aqhi_gauge_value10);
		_aqhiLevelImages.add(R.drawable.aqhi_gauge_value11);
	}

}
