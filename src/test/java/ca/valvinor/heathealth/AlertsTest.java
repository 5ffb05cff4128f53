/*
 * Drives the alert banner and the heat-alerts screen through the running app and checks what the
 * user sees. Both tests begin with startWithBanner, so the Dashboard already shows the heat and
 * AQHI parts of the banner before any click. The second test then changes subscriptions on the
 * heat-alerts screen and checks both the banner and the regions that CacheHelper saved.
 */
package ca.valvinor.heathealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import ca.valvinor.heathealth.activity.AlertPopUpFragment;
import ca.valvinor.heathealth.activity.HeatAlertsInfoFragment;
import ca.valvinor.heathealth.activity.HeatAlertsSubscriptionFragment;
import ca.valvinor.heathealth.activity.MainActivity;
import ca.valvinor.heathealth.domain.Region;
import ca.valvinor.heathealth.domain.Regions;

/** The alert banner, its pop-up and the heat-alerts screen whose local subscriptions decide which alerts show. */
@RunWith(HeatRunner.class)
public class AlertsTest {

    /** Starts the app and waits until the Dashboard's banner shows both the heat and the AQHI alert. */
    static MainActivity startWithBanner() {
        MainActivity activity = ScreensTest.startApp();
        View root = activity.getWindow().getDecorView();
        Ui.waitFor("the alert banner", () -> Ui.shown(root, R.id.alerts_temp_container) && Ui.shown(root, R.id.alerts_aqhi_container));
        return activity;
    }

    /**
     * Reads the text of every child of the group, in order; each child must be a TextView or the
     * cast fails.
     */
    static List<String> lines(View root, int id) {
        ViewGroup group = root.findViewById(id);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            lines.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return lines;
    }

    @Test
    public void bannerOpensPopUpWithCitiesAndMessagesAndChangeSettings() {
        MainActivity activity = startWithBanner();
        // The trailing space is part of the expected text, so exact spacing matters here.
        assertEquals("Heat and ", Ui.text(activity.getWindow().getDecorView(), R.id.heat_alert_text));

        activity.findViewById(R.id.alerts_container).performClick();
        View popUp = ScreensTest.dialog(activity, AlertPopUpFragment.class).getView();
        assertEquals("Heat and AQHI alert in effect", Ui.text(popUp, R.id.alert_pop_title));
        // Each city line starts with a bullet (U+2022) and a space; the heat list and the AQHI
        // list share Toronto and Hamilton but differ in their third city.
        assertEquals(List.of("\u2022 Toronto", "\u2022 Hamilton", "\u2022 London"), lines(popUp, R.id.heat_cities));
        assertEquals(List.of("\u2022 Toronto", "\u2022 Hamilton", "\u2022 Ottawa"), lines(popUp, R.id.aqhi_cities));
        assertTrue(Ui.text(popUp, R.id.heat_alert_content).startsWith("Heat alert: A heat warning is in effect."));
        assertTrue(Ui.text(popUp, R.id.aqhi_alert_content).startsWith("AQHI alert: A special air quality statement is in effect."));

        popUp.findViewById(R.id.change_setting).performClick();
        // The click only schedules the fragment transaction; running the pending ones makes the
        // subscription screen visible before the check.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getVisibleFragment() instanceof HeatAlertsSubscriptionFragment);
    }

    @Test
    public void heatAlertsScreenSwitchesDecideWhichAlertsShowAndAreSavedOnLeaving() {
        MainActivity activity = startWithBanner();
        View root = activity.getWindow().getDecorView();

        // Every region under the heat alert is switched off; Ottawa keeps the AQHI alert on.
        View screen = ScreensTest.switchOff(activity, "Toronto", "Hamilton", "London");
        screen.findViewById(R.id.more_button).performClick();
        // The info dialog is closed first, so that the back step that follows acts on the
        // heat-alerts screen.
        ScreensTest.dialog(activity, HeatAlertsInfoFragment.class).dismiss();
        ScreensTest.back(activity);

        // With no heat region subscribed, the banner stays up only for Ottawa's AQHI alert, so its
        // heat part is hidden while the AQHI part stays.
        assertTrue(Ui.shown(root, R.id.alerts_container));
        assertFalse(Ui.shown(root, R.id.alerts_temp_container));
        assertTrue(Ui.shown(root, R.id.alerts_aqhi_container));
        // Reading the saved regions checks that leaving the screen wrote the switches to the
        // cache.
        Regions saved = (Regions) CacheHelper.readObject(activity, CacheHelper.REGION);
        for (Region region : saved.regions) {
            // Only OTT and SUD are expected to remain subscribed and every other region off; the
            // region's name labels a failing check.
            assertEquals(region.getName(), List.of("OTT", "SUD").contains(region.getCode()), region.isSubscribed);
        }
    }
}
