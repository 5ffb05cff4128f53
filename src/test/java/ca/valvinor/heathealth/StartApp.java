package ca.valvinor.heathealth;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import ca.valvinor.heathealth.activity.MainActivity;

/**
 * The start command (mvn -B test -Dtest=StartApp): launches MainActivity as Android does (App
 * first) against the backend replacement, waits for the Dashboard, prints what it shows and saves
 * a screenshot to target/dashboard.png. Surefire's default patterns leave it out of the test run.
 */
@RunWith(HeatRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = ScreensTest.startApp();
        View root = activity.getWindow().getDecorView();

        System.out.println("Location:    " + Ui.text(root, R.id.location_label));
        System.out.println("Date:        " + Ui.text(root, R.id.date));
        System.out.println("Temperature: " + Ui.text(root, R.id.temperatureLabel) + " " + Ui.text(root, R.id.temperatureUnit)
                + " (high " + Ui.text(root, R.id.dashboard_high) + ", low " + Ui.text(root, R.id.dashboard_low) + ")");
        System.out.println("AQHI:        " + Ui.text(root, R.id.aqhiObservationLabel) + " " + Ui.text(root, R.id.riskLabel).replace('\n', ' '));
        System.out.println("Tip:         " + Ui.text(root, R.id.tipLabel));
        System.out.println("Alert:       " + (Ui.shown(root, R.id.alerts_container) ? shownText(root.findViewById(R.id.alerts_container)) : "none"));

        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/dashboard.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot:  " + file.getAbsolutePath());
    }

    /** The banner's sentence: the texts of its shown parts, in order. */
    private static String shownText(View view) {
        if (!view.isShown()) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(shownText(((ViewGroup) view).getChildAt(i))).append(' ');
        }
        return text.toString().replaceAll("\\s+", " ").trim();
    }
}
