/*
 * Drives a connected main screen with messages from the thermometer. It checks the probe list, the
 * unit, the signal and battery icons, link loss, the fresh button and chunked writes. Each test
 * first connects with a reading of p1 at 20, then sends JSON and waits out the service's delayed
 * parse before asserting.
 */
package com.bellarex.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.bean.SettingUtility;
import com.bellarex.thermometer.ui.InitializeBlutoothActivity;
import com.bellarex.thermometer.ui.MainActivity;
import com.bellarex.thermometer.ui.view.ShotViewList;

import org.junit.Test;

import java.util.Arrays;

public class LiveProbesTest extends AppTestBase {
    /**
     * Set by connect(), which every test calls first.
     */
    private MainActivity main;
    private ShotViewList list;

    private void connect() throws InterruptedException {
        main = connectedMain("{\"t\":[{\"p1\":20}]}");
        list = main.findViewById(R.id.shot_list);
    }

    private void receive(String message) throws InterruptedException {
        thermometer.send(message);
        waitForParse();
    }

    /** Row n (1 = P1) of the probe list. */
    private View probe(int n) {
        // Child 0 of the list is the message row, so probe n is at index n.
        return list.getChildAt(n);
    }

    private int background(int id) {
        // Compares the drawable resource the background was created from, not its pixels.
        return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void readingShowsProbesInTheMessageAndHidesTheOthers() throws Exception {
        connect();
        receive("{\"t\":[{\"p1\":61},{\"p2\":40}]}");
        assertEquals("61°C", text(probe(1), R.id.show_view_dev_c));
        assertEquals("40°C", text(probe(2), R.id.show_view_dev_c));
        assertEquals(View.VISIBLE, probe(2).getVisibility());
        // Only p1 and p2 are in the message, so rows 3 and 4 are hidden and the show count is 2.
        assertEquals(View.GONE, probe(3).getVisibility());
        assertEquals(View.GONE, probe(4).getVisibility());
        assertEquals(2, list.getShowCount());
    }

    @Test
    public void malformedMessageChangesNothingAndTheNextOneIsRead() throws Exception {
        connect();
        receive("{\"t\":[{\"p1\":61}]}");
        // A message cut off mid-object is dropped, and the last shown values stay.
        receive("{\"t\":[{\"p1\":");
        assertEquals("61°C", text(probe(1), R.id.show_view_dev_c));
        receive("{\"t\":[{\"p1\":63}]}");
        assertEquals("63°C", text(probe(1), R.id.show_view_dev_c));
    }

    @Test
    public void deviceUnitMessageChangesUnitAndRerenders() throws Exception {
        connect();
        receive("{\"t\":[{\"p1\":61}]}");
        receive("{\"cf\":\"f\"}");
        assertEquals(SettingUtility.TempUnit.Fahrenheit, SettingUtility.getTemperatureUnit());
        // 61 °C shows as round(61 * 1.8 + 32) = round(141.8) = 142 °F. The "cf" message also
        // writes the unit setting.
        assertEquals("142°F", text(probe(1), R.id.show_view_dev_c));
        receive("{\"cf\":\"c\"}");
        assertEquals("61°C", text(probe(1), R.id.show_view_dev_c));
    }

    @Test
    public void signalFromRssiAndBatteryFlag() throws Exception {
        connect();
        // Each check advances the clock 6 s so the signal icon can refresh from the current RSSI.
        // A lower RSSI steps the icon down.
        idleFor(6000);
        assertEquals(R.drawable.ic_signal_ah3, background(R.id.bt_signal));
        thermometer.setRssi(-70);
        idleFor(6000);
        assertEquals(R.drawable.ic_signal_ah2, background(R.id.bt_signal));
        thermometer.setRssi(-85);
        idleFor(6000);
        assertEquals(R.drawable.ic_signal_ah1, background(R.id.bt_signal));
        // The battery flag chooses between two icons, ah1 for false and ah4 for true.
        receive("{\"battery\":false}");
        assertEquals(R.drawable.ic_battery_ah1, background(R.id.bt_battery));
        receive("{\"battery\":true}");
        assertEquals(R.drawable.ic_battery_ah4, background(R.id.bt_battery));
    }

    @Test
    public void lostLinkShowsConnectionBroken() throws Exception {
        connect();
        receive("{\"t\":[{\"p1\":61}]}");
        // Dropping the link hides the probe rows and the signal icon and shows the message row
        // instead.
        thermometer.dropLink();
        idle();
        assertFalse(service().isConnect());
        assertEquals(View.GONE, probe(1).getVisibility());
        assertEquals("Connection broken", text(list.getChildAt(0), R.id.text_mess));
        assertEquals(View.VISIBLE, list.getChildAt(0).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.bt_signal).getVisibility());
    }

    @Test
    public void freshGoesBackToScanningAndForgetsTheDevice() throws Exception {
        connect();
        // Fresh restarts scanning with the "new" extra, which makes the launcher forget the saved
        // address, and finishes this screen.
        main.findViewById(R.id.bt_fresh).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(InitializeBlutoothActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("new"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void writeValueSendsTwentyCharacterPieces() throws Exception {
        connect();
        String message = "{\"alarm\": \"p1\", \"note\": \"abcdefghijklmnop\"}";
        // The 43-character message reaches the device in order as pieces of 20, 20 and 3
        // characters.
        service().writeValue("ffe5", "ffe9", message);
        idle();
        assertEquals(Arrays.asList(message.substring(0, 20), message.substring(20, 40), message.substring(40)),
                thermometer.written());
    }
}
