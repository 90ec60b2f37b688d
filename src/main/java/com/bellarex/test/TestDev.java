/*
 * Drives a Bluetooth LE device through the platform's older scan and GATT calls. setUpBluetooth
 * must run first, because connect, scanDevice and stopScan all use the adapter it caches.
 * scanDevice then starts a scan whose callback calls connect for each advertised device whose name
 * contains "Grill". Once connected, mGattCallback starts service discovery, and after discovery
 * succeeds it requests the signal strength. setNotification and writeValue search the discovered
 * services for a characteristic by a short hex prefix of its UUID, and every GATT operation goes
 * through the single mBluetoothGatt that connect creates.
 */
package com.bellarex.test;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bellarex.thermometer.service.GattAttributes;
import com.bellarex.thermometer.service.IScanInfoListener;

import java.util.List;
import java.util.UUID;

public class TestDev {
	/**
	 * Fetched lazily by setUpBluetooth and kept for later calls.
	 */
	BluetoothManager bluetoothManager = null;
	Context context_ = null;
	public TestDev(Context context) {
		context_ = context;
	}

	/**
	 * Created once by connect through connectGatt. While it is null, writes and notification
	 * changes are skipped and service lookup returns null.
	 */
	private BluetoothGatt mBluetoothGatt;
	BluetoothDevice mCurrentDevice;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set by scanDevice and cleared by stopScan, so the adapter's stopLeScan runs at most once per
	 * started scan.
	 */
	private boolean mScanning; // 是否正在搜索
	private String address;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this object; its only
	 * use is to post the delayed stop of a scan.
	 */
	Handler mHandler = new Handler() {

	};
	/**
	 * Milliseconds that a scan runs before stopScan is posted to end it.
	 */
	private static final long SCAN_PERIOD = 10000; // 10秒后停止查找搜索

	/**
	 * Returns true once a connect request has been issued, not once the link is up; the real
	 * outcome arrives later in onConnectionStateChange.
	 */
	public boolean connect(String address) {
		BluetoothDevice device = null;
		if (this.address != null && address.equals(this.address)
				&& mBluetoothGatt != null) {
			Log.d("dev",
					"Trying to use an existing mBluetoothGatt for connection.");
			if (mBluetoothGatt.connect()) {
				return true;
			} else {
				return false;
			}
		}
		device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w("Dev", "Device not found.  Unable to connect.");
			return false;
		}
		// When a GATT object already exists, it is reconnected whatever address was passed. If the
		// scan reports devices A and then B, the call for B reconnects A's GATT.
		if (mBluetoothGatt != null) {
			if (mBluetoothGatt.connect()) {
				return true;
			} else {
				return false;
			}
		}
		Log.d("dev", "5555" + device.getName() + ": 蓝牙设备正准备连接");
		// With autoConnect false the platform makes one direct connection attempt, and all results
		// come back through mGattCallback.
		mBluetoothGatt = device.connectGatt(context_, false, mGattCallback);
		return true;

	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		// 用于检测主从设备连接状态的改变
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// Service discovery starts on every connect; its result continues the chain in
			// onServicesDiscovered.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
				if ((mBluetoothAdapter != null && mBluetoothAdapter
						.isEnabled())) {
					Log.e("dev", "连接成功");
				} else
					Log.e("dev", "连接断掉");

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.e("dev", "连接断掉");
			}

		}

		@Override
		// 接收远程设备信号强度
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// The RSSI is logged only when gatt.connect() returns true for this handle.
			if (gatt.connect()) {
				Log.e("dev", "rssi:" + rssi);
			}

		};

		@Override
		// 用于发现服务
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.e("dev", "服务加载成功");
				// The signal strength arrives asynchronously in onReadRemoteRssi.
				mBluetoothGatt.readRemoteRssi(); // 读取设备信号强度
			}
		}

		@Override
		// 特性的读取（Characteristic Read）
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.e("dev", "数据");

		};

		@Override
		// 用于读远程数据发生改变
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			Log.e("dev", "数据");
			// Matches any characteristic whose UUID string contains "ffe4" and logs its bytes,
			// decoded with the platform default charset.
			if (characteristic.getUuid().toString().contains("ffe4")) {
				String str = new String(characteristic.getValue());
				Log.e("dev", str);
			}

		}

	};

	public boolean scanDevice(IScanInfoListener listener) {
		
		// The callback is built once and reused, so stopScan passes startLeScan the same instance
		// it started with.
		if (mLeScanCallback == null) {
			mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(BluetoothDevice device, int rssi,
						byte[] scanRecord) {
					String name = device.getName();
					Log.e("", String.valueOf(name));
					if(name != null && name.contains("Grill")){
						connect(device.getAddress());
					}					
				}
			};
		}
		// Each call posts its own stop after SCAN_PERIOD. The method returns whatever startLeScan
		// reports.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopScan();
			}
		}, SCAN_PERIOD);
		mScanning = true;
		return mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	BluetoothAdapter.LeScanCallback mLeScanCallback;

	public void stopScan() {
		if (mBluetoothAdapter != null && mScanning) {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Returns false when the device has no Bluetooth adapter or Bluetooth is switched off;
	 * otherwise true.
	 */
	public boolean setUpBluetooth() {

		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) context_
					.getSystemService(Context.BLUETOOTH_SERVICE);
		}
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
			return false;
		}
		return true;
	}

	public void setNotification(String serviceUUID, String characterUUID,
			boolean enabled) {
		Log.e("dev", "setNotification");
		List<BluetoothGattService> gattServices = getSupportedGattServices(mCurrentDevice);
		for (BluetoothGattService gattService : gattServices) {
			// The key is the first four characters of the unpadded hex of the UUID's high 64 bits.
			// For 0000ffe0-0000-1000-…, the high bits are 0x0000ffe000001000, the hex is
			// "ffe000001000", and the key is "ffe0".
			String uuid = Long.toHexString(
					gattService.getUuid().getMostSignificantBits()).substring(
					0, 4);
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				String uuid_character = Long.toHexString(
						gattCharacteristic.getUuid().getMostSignificantBits())
						.substring(0, 4);
				// Both the service key and the characteristic key must match. Every matching pair
				// is acted on, not just the first.
				if (uuid.equals(serviceUUID)
						&& characterUUID.equals(uuid_character)) {
					setCharacteristicNotification(gattCharacteristic, enabled);
				}
			}
		}
	}

	/**
	 * Uses the same four-character UUID matching as setNotification, then stores the value on each
	 * matching characteristic and writes it.
	 */
	public void writeValue(String serviceUUID, String characterUUID,
			byte[] value) {
		List<BluetoothGattService> gattServices = getSupportedGattServices(mCurrentDevice);
		for (BluetoothGattService gattService : gattServices) {
			String uuid = Long.toHexString(
					gattService.getUuid().getMostSignificantBits()).substring(
					0, 4);
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				String uuid_character = Long.toHexString(
						gattCharacteristic.getUuid().getMostSignificantBits())
						.substring(0, 4);
				if (uuid.equals(serviceUUID)
						&& characterUUID.equals(uuid_character)) {
					gattCharacteristic.setValue(value);
					writeValue(gattCharacteristic);
				}
			}
		}

	}

	public void writeValue(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt == null) {
			Log.w("dev",
					"kBluetoothGatt 为没有初始化，所以不能写入数据");
			return;
		}
		// The boolean from writeCharacteristic is ignored, so a rejected write goes unreported.
		mBluetoothGatt.writeCharacteristic(characteristic);
	}

	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt == null) {
			Log.w("dev",
					"kBluetoothGatt 为没有初始化，所以不能发送使能数据");
			return;
		}
		// Setting the flag locally routes changes to onCharacteristicChanged, while writing the
		// client configuration descriptor tells the peripheral to start or stop sending them.
		UUID uuid = UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(uuid);
		if (enabled) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		} else {
			descriptor
					.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	/**
	 * Returns null when no GATT exists; otherwise returns the services found by the last
	 * discovery.
	 */
	public List<BluetoothGattService> getSupportedGattServices(BluetoothDevice bd) {
		List<BluetoothGattService> gattServices = null;

		if (mBluetoothGatt == null) {
			Log.w("dev", "111111111111  services is null ");
			return gattServices;
		}
		gattServices = mBluetoothGatt.getServices();

		return gattServices;

	}
}
