/*
 * Navigation contract for moving to a Screen, with an optional parameter.
 */
package ca.valvinor.heathealth.activity;

public interface TopLevelNavigator {
	public void navigateToScreen(Screen to);
	public <TScreenParameter>void navigateToScreen(Screen to, TScreenParameter parameter);
}
