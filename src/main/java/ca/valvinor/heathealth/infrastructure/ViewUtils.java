package ca.valvinor.heathealth.infrastructure;

import android.view.View;

public class ViewUtils {

	// "Invisible" visibility is View.INVISIBLE
	public static int boolToVisibilityInvisible(boolean isVisible) {
		return isVisible ? View.VISIBLE : View.INVISIBLE;
	}

	// "Gone" visibility is View.GONE
	public static int boolToVisibilityGone(boolean isVisible) {
		return isVisible ? View.VISIBLE : View.GONE;
	}
}
