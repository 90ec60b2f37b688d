/*
 * Checks the first screen's start-up and device scan: the manifest launcher, the service binding,
 * the Bluetooth LE not-supported prompt, the scan list's filtering and numbering, and the request
 * to turn Bluetooth on before scanning. Tests build InitializeBlutoothActivity directly and drive
 * it through clicks, shadow adapter state and replayed activity results.
 */
package com.bellarex.thermometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.LinearLayout;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.ui.InitializeBlutoothActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class StartAndScanTest extends AppTestBase {

    @Test
    public void launcherBindsServiceAndShowsDeviceScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(InitializeBlutoothActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(InitializeBlutoothActivity.class, launch).setup().get();
        // Setup alone must have bound the service.
        assertNotNull(service());
        assertNotNull(activity.findViewById(R.id.ly_devices));
        assertEquals("Scan", text(activity.getWindow().getDecorView(), R.id.bt_open_bluethooth));
        assertEquals("Test mode", text(activity.getWindow().getDecorView(), R.id.bt_test));
    }

    /**
     * The prompt offers only OK, with cancel GONE, and OK must close it; the caller checks this at
     * start and again after Scan.
     */
    private static void assertNotSupportedPromptCloses() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View content = dialog.getWindow().getDecorView();
        assertTrue(dialog.isShowing());
        assertEquals("This device does not support Bluetooth LE", text(content, R.id.tv_message));
        assertEquals(View.GONE, content.findViewById(R.id.bt_cancel).getVisibility());
        content.findViewById(R.id.bt_ensure).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutBluetoothLeStartAndScanButtonShowNotSupported() {
        // The feature is turned off before the activity is built, so the check made at start
        // fails.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Activity activity = Robolectric.buildActivity(InitializeBlutoothActivity.class).setup().get();
        assertNotSupportedPromptCloses();
        activity.findViewById(R.id.bt_open_bluethooth).performClick();
        assertNotSupportedPromptCloses();
    }

    @Test
    public void scanListsEachThermometerOnceNumberedAndIgnoresOtherNames() {
        InitializeBlutoothActivity activity = scanning(new Intent());
        new Thermometer("Headset", "20:C3:8F:00:00:02").switchOn();
        new Thermometer("mieo probe", "20:C3:8F:00:00:03").switchOn();
        // Advertisements repeat every second, so 2 s reports the advertised devices more than
        // once. Headset is left out, and the two accepted names each get one row, numbered from 1.
        idleFor(2000);
        LinearLayout rows = rows(activity);
        assertEquals(2, rows.getChildCount());
        assertEquals("1", text(rows.getChildAt(0), R.id.tv_index));
        assertEquals("Grill BT", text(rows.getChildAt(0), R.id.tv_title));
        assertEquals("2", text(rows.getChildAt(1), R.id.tv_index));
        assertEquals("mieo probe", text(rows.getChildAt(1), R.id.tv_title));
    }

    @Test
    public void bluetoothOffAsksToEnableThenScans() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        Activity activity = Robolectric.buildActivity(InitializeBlutoothActivity.class).setup().get();
        idleFor(2000);
        // With the adapter off, the activity asks to enable it and registers no LE scan. Once the
        // adapter is on and the result comes back OK, exactly one scan is registered.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }
}
