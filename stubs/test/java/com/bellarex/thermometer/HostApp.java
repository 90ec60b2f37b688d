/*
 * Stand-in for the phone that hosts the app, over Robolectric: before App.onCreate binds, it
 * registers the real BluetoothService binder (Robolectric binds no app service by itself),
 * declares the Bluetooth LE feature, switches the Bluetooth adapter on and gives MediaPlayer
 * media info for any data source (Robolectric decodes no audio).
 */
package com.bellarex.thermometer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.bellarex.thermometer.service.BluetoothService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class HostApp extends App {

    @Override
    public void onCreate() {
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, BluetoothService.class),
                Robolectric.setupService(BluetoothService.class).onBind(null));
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().enable();
        // Every source reports a 600 ms length here, whatever the real file's length.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(600, 0));
        super.onCreate();
    }
}
