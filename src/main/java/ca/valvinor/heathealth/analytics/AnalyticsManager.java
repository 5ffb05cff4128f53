package ca.valvinor.heathealth.analytics;

import android.content.Context;

import ca.valvinor.heathealth.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Google Analytics Manager class to abstract interaction with the tracker.
 *
 */
public class AnalyticsManager {

    private GoogleAnalytics mGoogleAnalytics;
    private Tracker mTracker;
    private static Context sContext;
    public static AnalyticsManager sAnalyticsManager;

    private static String PROPERTY_ID = "";

    /**
     * Creates the shared instance on first use. Every later call still replaces the stored context
     * and rebuilds the tracker, so the last context passed wins.
     */
    public static AnalyticsManager getInstance(Context context) {
        if (sAnalyticsManager == null) {
            sAnalyticsManager = new AnalyticsManager();
        }
        // String-resource overloads resolve ids through this context, so it must be set before any
        // of them is called.
        sContext = context;
        sAnalyticsManager.refresh(sContext);
        return sAnalyticsManager;
    }

    /**
     * Instantiates an instance of GoogleAnalytics and uses it to create an instance of Tracker
     *
     * @param context
     */
    private void refresh(Context context) {
        // GoogleAnalytics.getInstance returns the process-wide object; newTracker then builds a
        // fresh tracker from the R.xml.analytics configuration on every refresh.
        mGoogleAnalytics = GoogleAnalytics.getInstance(context);
        mTracker = mGoogleAnalytics.newTracker(R.xml.analytics);
    }

    /**
     * Sets the screen name in the Tracker, then creates an instance of HitBuilders.AppViewBuilder
     * and uses it to build up a hit and sends that to the Google Analytics servers.
     *
     * @param screenName string resource id of the screen name
     */
    public void sendPageView(int screenName) {
        // The screen name is set on the tracker before sending, so this hit carries it and the
        // tracker keeps it for later hits.
        mTracker.setScreenName(sContext.getString(screenName));
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Sets the screen name in the Tracker, then creates an instance of HitBuilders.AppViewBuilder
     * and uses it to build up a hit and sends that to the Google Analytics servers.
     *
     * @param screenName
     */
    public void sendPageView(String screenName) {
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Sets a screen name combining the username and the given screen name in the Tracker,
     * then builds an AppView hit and sends that to the Google Analytics servers.
     *
     * @param username
     * @param screenName
     */
    public void sendPageView(int username, String screenName) {
        // The username is an int appended as a number, not resolved as a resource. For example, 42
        // and "Home" give "Username : 42 / Home".
        StringBuilder s = new StringBuilder();
        s.append("Username : ")
                .append(username)
                .append(" / ")
                .append(screenName);

        mTracker.setScreenName(s.toString());
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Builds up an Analytics Exception hit
     *
     * @param sender        - Class/worker name where the exception occurred
     * @param methodName    - Method name in where the exception occurred
     * @param isFatalApp    - Specified whether the exception is Fatal or not
     */
    public void sendException(String sender, String methodName, boolean isFatalApp) {
        // Build and send exception
        mTracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(sender + ":" + methodName)
                .setFatal(isFatalApp)
                .build());
    }

    /**
     * Builds up an Analytics Event hit
     *
     * @param category - Category name
     * @param action - Action name
     * @param label - Label name
     */
    private void sendEvent(int category, int action, int label) {
        // Each argument is a string resource id resolved through the context last given to
        // getInstance.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(sContext.getString(category))
                .setAction(sContext.getString(action))
                .setLabel(sContext.getString(label))
                .build());
    }

    /**
     * Builds up an Analytics Event hit
     *
     * @param category - Category name
     * @param action - Action name
     * @param label - Label name
     */
    private void sendEvent(String category, String action, String label) {
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    /**
     * Dispatches locally stored hits to Google Analytics.
     */
    private void dispatch() {
        // Sends queued hits now instead of waiting for the next scheduled dispatch.
        mGoogleAnalytics.dispatchLocalHits();
    }

    /**
     * Build a new session
     */
    private void startNewSession() {
        // setNewSession makes this hit start a new session for the tracker.
        mTracker.send(new HitBuilders.AppViewBuilder().setNewSession().build());
    }

    /**
     * @param category
     */
    public void sendDemoStart(String category)
    {
        // For example, category "heat" reports the screen "demo_heat_home".
        sendPageView("demo_"+category+"_home");
    }

    /**
     * @param category
     */
    public void sendDemoEvent(String category, String action, String label)
    {
        // The action is prefixed with the category, so "heat" and "tap" send the action
        // "heat_tap". Category and label pass through unchanged.
        sendEvent(category, category+"_"+action, label);
    }

    /**
     * @param screenName
     */
    public void sendScenarioScreenStart(String screenName)
    {
        // For example, "Intro" reports the screen "Intro_Begin".
        sendPageView(screenName + "_Begin");
    }

}
