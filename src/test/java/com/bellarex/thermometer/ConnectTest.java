/*
 * Checks connecting through the launcher screen against the Thermometer device. A tapped row
 * connects and saves the address under "addr" in the "info" preferences, and the first reading
 * opens the main screen once. A silent device fails and disconnects. A saved address is
 * reconnected by itself unless the screen opens with the "new" extra.
 */
package com.bellarex.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.ui.InitializeBlutoothActivity;
import com.bellarex.thermometer.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ConnectTest extends AppTestBase {

    /**
     * Reads the address the screen stores, straight from the "info" preferences file, or null when
     * there is none.
     */
    private String savedAddress() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("info", 0).getString("addr", null);
    }

    /**
     * Seeds the same file so the scan finds a known address.
     */
    private void saveAddress(String address) {
        RuntimeEnvironment.getApplication().getSharedPreferences("info", 0).edit().putString("addr", address).commit();
    }

    @Test
    public void tapRowConnectsSavesAddressAndFirstReadingOpensMainOnce() throws Exception {
        InitializeBlutoothActivity init = scanning(new Intent());
        rows(init).getChildAt(0).performClick();
        // The connecting dialog shows at once, before the looper has run the connect.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Connecting…", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tips_loading_msg));
        // Running the main looper completes the connect and saves the address.
        idle();
        assertTrue(service().isConnect());
        assertEquals(ADDRESS, savedAddress());
        thermometer.send("{\"t\":[{\"p1\":61},{\"p2\":40}]}");
        waitForParse();
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(init.isFinishing());
        // A second reading must not start the main screen again, so no further started activity is
        // recorded.
        thermometer.send("{\"t\":[{\"p1\":62}]}");
        waitForParse();
        assertNull(shadowOf(init).getNextStartedActivity());
    }

    @Test
    public void noReadingInTimeFailsAndDisconnects() {
        InitializeBlutoothActivity init = scanning(new Intent());
        rows(init).getChildAt(0).performClick();
        idle();
        assertTrue(service().isConnect());
        // Advances the clock by 18 s with no reading sent. The screen then toasts, closes its
        // dialog and disconnects.
        idleFor(3000 + 15000);
        assertEquals("Connection fail", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(service().isConnect());
        assertNull(shadowOf(init).getNextStartedActivity());
        // Tapping the row again opens the dialog again, so the failure left the row usable.
        rows(init).getChildAt(0).performClick();
        idleFor(3000 + 100);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void retryConnectsTheTappedDeviceNotTheLastListed() {
        // A second device switched on before the scan makes two rows, with Grill B listed first.
        new Thermometer("Grill B", "20:C3:8F:00:00:02").switchOn();
        InitializeBlutoothActivity init = scanning(new Intent());
        idleFor(1000);
        assertEquals("Grill B", text(rows(init).getChildAt(0), R.id.tv_title));
        assertEquals(2, rows(init).getChildCount());
        rows(init).getChildAt(0).performClick();
        idleFor(3000 + 100);
        // The saved address is that of the row that was tapped.
        assertEquals("20:C3:8F:00:00:02", savedAddress());
    }

    @Test
    public void savedAddressSeenAgainReconnectsByItself() {
        saveAddress(ADDRESS);
        scanning(new Intent());
        assertTrue(service().isConnect());
        // With the address saved, the scan connects without a tap. After 2.5 s only one dialog has
        // been shown, so the auto-connect opened no second one.
        idleFor(2500);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void newExtraForgetsTheSavedAddress() {
        saveAddress(ADDRESS);
        // The "new" extra clears the saved address to an empty string and leaves the device listed
        // but unconnected.
        InitializeBlutoothActivity init = scanning(new Intent().putExtra("new", true));
        assertEquals(1, rows(init).getChildCount());
        assertFalse(service().isConnect());
        assertEquals("", savedAddress());
    }

    @Test
    public void testButtonOpensMainWithoutDevice() {
        // Built without a scan or thermometer. The test button opens the main screen with nothing
        // connected.
        InitializeBlutoothActivity init = Robolectric.buildActivity(InitializeBlutoothActivity.class).setup().get();
        init.findViewById(R.id.bt_test).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(init).getNextStartedActivity().getComponent().getClassName());
        assertFalse(service().isConnect());
    }
}
