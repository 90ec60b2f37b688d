/*
 * Stand-in for the Bluetooth LE grill thermometer (a device), over Robolectric's Bluetooth
 * shadows. Once switched on it advertises its name every second to every LE scan that runs,
 * answers the app's connectGatt with a connection and the services the app looks for (ffe0 with
 * the notifying ffe4 and its 2902 descriptor, ffe5 with the writable ffe9), sends the text it is
 * given as ffe4 notifications of at most 20 bytes, and keeps what the app writes to ffe9. Like a
 * BLE stack, it refuses a write until the one before is acknowledged, a moment later, and reports
 * a link lost out of range with status 8, a connection timeout.
 * Readings and messages come from its caller.
 */
package com.bellarex.thermometer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Thermometer {
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final String address;
    private final BluetoothGattService notifyService = service("ffe0");
    private final BluetoothGattService writeService = service("ffe5");
    private final BluetoothGattCharacteristic ffe4 = new BluetoothGattCharacteristic(
            uuid("ffe4"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final BluetoothGattCharacteristic ffe9 = new BluetoothGattCharacteristic(
            uuid("ffe9"), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private final List<String> written = new ArrayList<>();
    private BluetoothGatt gatt;
    private int rssi = -50;
    private boolean outOfRange;

    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                // Real advertisements carry data in scanRecord, but it is always empty here.
                scan.onLeScan(device, rssi, new byte[0]);
            }
            handler.postDelayed(this, 1000);
        }
    };

    public Thermometer(String name, String address) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        ffe4.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        notifyService.addCharacteristic(ffe4);
        writeService.addCharacteristic(ffe9);
        shadowOf(device).setGattConnectionInterceptor(this::answer);
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + BASE);
    }

    private static BluetoothGattService service(String shortId) {
        return new BluetoothGattService(uuid(shortId), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    /** Starts advertising, at once and then every second. */
    public void switchOn() {
        handler.removeCallbacks(advertising);
        handler.post(advertising);
    }

    /** The signal strength that advertisements and RSSI reads report. */
    public void setRssi(int rssi) {
        this.rssi = rssi;
        if (gatt != null) {
            shadowOf(gatt).setRssi(rssi);
        }
    }

    /** A device answers a connection request a moment later, not within the call. */
    private void answer(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(notifyService);
        shadow.addDiscoverableService(writeService);
        shadow.setRssi(rssi);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, outOfRange ? 8 : status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                app.onCharacteristicChanged(g, c);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
                app.onReadRemoteRssi(g, value, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (c.getUuid().equals(ffe9.getUuid())) {
                    written.add(new String(c.getValue(), StandardCharsets.UTF_8));
                }
                shadow.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
                handler.post(() -> {
                    shadow.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
                    app.onCharacteristicWrite(g, c, status);
                });
            }
        });
        handler.post(() -> shadowOf(gatt).notifyConnection(address));
    }

    /** Sends text as notifications on ffe4, 20 bytes at a time, as a BLE link does. */
    public void send(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i += 20) {
            ffe4.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
            // This calls the app's callback at once on the caller's thread, whereas Android
            // delivers GATT callbacks on a binder thread.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ffe4);
        }
    }

    /** The link drops, as when the thermometer goes out of range. */
    public void dropLink() {
        outOfRange = true;
        shadowOf(gatt).notifyDisconnection(address);
        outOfRange = false;
    }

    /** Each piece the app wrote to ffe9, in order. */
    public List<String> written() {
        return written;
    }
}
