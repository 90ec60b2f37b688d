package com.bellarex.thermometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.bean.Configuration;
import com.bellarex.thermometer.entities.Food;
import com.bellarex.thermometer.service.BluetoothService;
import com.bellarex.thermometer.ui.AlarmHandler;
import com.bellarex.thermometer.ui.InitializeBlutoothActivity;
import com.bellarex.thermometer.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Drives the app as a user does, under the HostApp stand-in, with the Thermometer stand-in as
 * the device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String ADDRESS = "20:C3:8F:00:00:01";
    protected Thermometer thermometer;
    protected ActivityController<MainActivity> mainController;

    @Before
    public void bindService() {
        // Runs main-looper work left from start-up before the test's own steps.
        idle();
        // The default foods are shared by every probe row and outlive one test.
        for (Food food : Configuration.defaultFoods) {
            // Every default food goes back to the same current value, so no test sees a choice
            // left by an earlier one.
            food.setCur(4);
        }
    }

    @After
    public void endAlarms() {
        // Cancels every pending alarm so none fires during the next test.
        AlarmHandler.cancel("all");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** BluetoothService parses what it was sent on a timer thread, 200 ms of real time later. */
    protected static void waitForParse() throws InterruptedException {
        // 600 ms is three times the 200 ms parse delay; idle() then runs what the parse posted to
        // the main thread.
        Thread.sleep(600);
        idle();
    }

    protected BluetoothService service() {
        return App.getInstance().getService();
    }

    /** The launcher screen with a thermometer switched on, once its scan has run. */
    protected InitializeBlutoothActivity scanning(Intent intent) {
        thermometer = new Thermometer("Grill BT", ADDRESS);
        thermometer.switchOn();
        InitializeBlutoothActivity activity =
                Robolectric.buildActivity(InitializeBlutoothActivity.class, intent).setup().get();
        // 2000 ms of looper time lets the scan run and list the switched-on thermometer.
        idleFor(2000);
        return activity;
    }

    protected LinearLayout rows(Activity activity) {
        return activity.findViewById(R.id.ly_devices);
    }

    /** Connects through the launcher screen; the first reading opens the main screen. */
    protected MainActivity connectedMain(String firstReading) throws InterruptedException {
        InitializeBlutoothActivity init = scanning(new Intent());
        // Row 0 is the only device listed here.
        rows(init).getChildAt(0).performClick();
        idle();
        thermometer.send(firstReading);
        waitForParse();
        // The launcher starts MainActivity itself; building from that intent keeps whatever extras
        // it set.
        Intent next = shadowOf(init).getNextStartedActivity();
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        return mainController.get();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
