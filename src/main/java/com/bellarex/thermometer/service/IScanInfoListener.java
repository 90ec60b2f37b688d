/*
 * Callback that receives each BLE device found during a scan.
 */
package com.bellarex.thermometer.service;

import android.bluetooth.BluetoothDevice;

public interface IScanInfoListener {
    void onScan(BluetoothDevice mDevice);
}
