/*
 * Runs a bound Android service that keeps one Bluetooth LE link to a thermometer. It scans,
 * connects over GATT, caches the discovered characteristics, polls temperature, battery and signal
 * strength on a repeating handler cycle, and decodes the replies for every registered listener. A
 * client binds, calls setUpBluetooth (the only place mBluetoothAdapter is assigned, which
 * scanDevice and connect rely on), then scanDevice and connect. Once the link is up,
 * onServicesDiscovered fills mGattCharacteristics and starts timerRunnable, whose replies reach
 * updateData through the GATT callback. Temperatures above the stored setpoint drive an alarm: a
 * device write, a system dialog and a looping sound.
 */
package com.bellarex.thermometer.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.Service;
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
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.bean.SettingUtility;
import com.bellarex.thermometer.entities.Food;
import com.bellarex.thermometer.util.LogUtil;
import com.bellarex.thermometer.util.Res;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@TargetApi(18)
public class BluetoothService1 extends Service {

	private final int BLE_CONNECTED = 1;
	private final int BLE_CONNECTING = 2;
	private final int BLE_DISCONNECT = 0;
	/**
	 * Only ever set to BLE_DISCONNECT, on a failed read or a stale reading; isConnect checks
	 * mConnectionState instead.
	 */
	private int status = BLE_DISCONNECT;
	String TAG = getClass().getName();
	float batteryLevel = 0;
	private static final long SCAN_PERIOD = 10000;
	/**
	 * Delay between timer steps; with three steps in rotation, each task repeats every 18000 ms.
	 */
	private static final long TIMER_PERIOD = 6000;
	BluetoothDevice mCurrentDevice;
	private String address;
	/**
	 * Built without a Looper argument, so it posts to the thread that constructs the service,
	 * which Android does on the main thread. The scan stop, the timer and the alarm UI all run
	 * there.
	 */
	Handler mHandler = new Handler() {
	};
	private boolean mScanning;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Keyed by the tag as a string, so registering again under the same tag replaces the earlier
	 * listener. The concurrent map lets GATT callback threads iterate while registration happens
	 * elsewhere.
	 */
	Map<String, IReceiveInfoListener> mCallbacks = new ConcurrentHashMap<String, IReceiveInfoListener>();// 蓝牙数据分发回调
	List<IScanInfoListener> mScans = new ArrayList<IScanInfoListener>();// 蓝牙扫描分发回调
	BluetoothManager bluetoothManager = null;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * The characteristic last subscribed by setCharacteristicNotification(String, String); its
	 * notification is switched off before a later readable characteristic is read.
	 */
	BluetoothGattCharacteristic mNotifyCharacteristic;

	/**
	 * Same values as BluetoothProfile's disconnected (0) and connected (2) states.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTED = 2;

	private int mConnectionState = STATE_DISCONNECTED;

	/**
	 * Outer key is GattAttributes.lookup of the service UUID string, inner key the lookup of the
	 * characteristic UUID. Reads and writes pass GattAttributes constants, so they find a
	 * characteristic only when those constants equal what lookup returns.
	 */
	private Map<String, Map<String, BluetoothGattCharacteristic>> mGattCharacteristics = new HashMap<String, Map<String, BluetoothGattCharacteristic>>();

	public class LocalBinder extends Binder {
		/**
		 * Lets an in-process client that bound to the service call its public methods directly.
		 */
		public BluetoothService1 getService() {
			return BluetoothService1.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		disConnect();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Disconnects first, which also cancels the polling timer, then closes. Closing drops the
		// gatt and the cache, so the next connect builds a fresh gatt.
		disConnect();
		System.out.println(TAG + "---onUnbind");
		close();
		return super.onUnbind(intent);
	}

	/**
	 * 
	 * 
	 * @param tag
	 *            tag为 0：默认为测试用 1：读取电池信息 2：读取温度信息
	 * @param infoistener
	 *            infoistener返回的数据
	 */
	public void registListener(int tag, IReceiveInfoListener infoistener) {
		// The tag only limits storage to one listener per tag; onEventHandler still sends every
		// event to every registered listener.
		mCallbacks.put(String.valueOf(tag), infoistener);
	}

	public void unregistListener(int key) {
		mCallbacks.remove(String.valueOf(key));
	}

	/**
	 * Broadcasts to all listeners whatever their registration tag. A null or empty message is
	 * replaced with "0x1", so connection events, which pass null, arrive with "0x1".
	 */
	public void onEventHandler(int tag, int flag, String message) {
		if (mCallbacks != null && !mCallbacks.isEmpty()) {
			for (Map.Entry<String, IReceiveInfoListener> item : mCallbacks
					.entrySet()) {
				item.getValue().onReceiveData(tag, flag,
						TextUtils.isEmpty(message) ? "0x1" : message);
			}
		}
	}

	/**
	 * Fetches the manager and the adapter once and keeps them. The result goes only to the
	 * listener passed in, not to mCallbacks, as the string "true" or "false" for whether the
	 * adapter is enabled.
	 */
	public void setUpBluetooth(IReceiveInfoListener infoistener) {
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		}
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {// 开启蓝牙
			infoistener.onReceiveData(
					ServiceAction.ACTION_BATTERY_CHANGED, ServiceAction.ACTION_BLUETOOTH_SETUP,
					String.valueOf(true));
		} else {
			infoistener.onReceiveData(
					ServiceAction.ACTION_BATTERY_CHANGED, ServiceAction.ACTION_BLUETOOTH_SETUP,
					String.valueOf(false));
		}
	}

	/**
	 * 蓝牙扫描接口
	 * 
	 * @param listener
	 *            扫描结果回调
	 * @return
	 */
	public boolean scanDevice(IScanInfoListener listener) {
		// Listeners gather until the scan stops, and every call posts its own stop after
		// SCAN_PERIOD (10000 ms).
		mScans.add(listener);
		// One callback instance is kept so that stopLeScan receives the same object that
		// startLeScan was given.
		if (mLeScanCallback == null) {
			mLeScanCallback = new BleScanCallback();
		}
		// Stops scanning after SCAN_PERIOD
		mHandler.postDelayed(new Runnable() {
			public void run() {
				stopScan();
			}
		}, SCAN_PERIOD);
		mScanning = true;
		// The return value is whether the platform accepted the scan start; mScanning is set
		// before it either way.
		return mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	public void stopScan() {
		// Returns early when no scan is active, so a delayed stop that fires after a manual stop
		// does nothing.
		if (mBluetoothAdapter == null || !mScanning) {
			return;
		}
		mScanning = false;
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		// Dropping the listeners means each new scan needs its listener passed in again.
		mScans.clear();
	}

	BluetoothAdapter.LeScanCallback mLeScanCallback;

	private class BleScanCallback implements BluetoothAdapter.LeScanCallback {
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			// No filtering is done; rssi and scanRecord are dropped and every listener receives
			// each reported device.
			for (IScanInfoListener slistener : mScans) {
				slistener.onScan(device);
			}

		}
	}

	/**
	 * Returns true once a request has been issued; the real outcome arrives later in
	 * onConnectionStateChange. mConnectionState is set to connected at once on both request paths,
	 * so isConnect can report true before the callback confirms it.
	 */
	public boolean connect(final String address) {
		if (this.address != null && address.equals(this.address)
				&& mBluetoothGatt != null) {
			Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			if (mBluetoothGatt.connect()) {
				mConnectionState = STATE_CONNECTED;
				return true;
			} else {
				return false;
			}
		}

		// mBluetoothAdapter must already be set by setUpBluetooth.
		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		// autoConnect is true, so the connection is re-established when the
		// device becomes available. A gatt held for another address is closed first.
		close();
		mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
		Log.d(TAG, "Trying to create a new connection.");
		this.address = address;
		mCurrentDevice = device;
		mConnectionState = STATE_CONNECTED;
		return true;
	}

	/**
	 * Stops the polling chain and asks for an asynchronous disconnect, but keeps the gatt, so
	 * connect with the same address can reuse it. Both paths return false.
	 */
	public boolean disConnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}
		mHandler.removeCallbacks(timerRunnable);
		mBluetoothGatt.disconnect();
		LogUtil.i(TAG, "disConnect");
		return false;
	}

	/**
	 * After this, reads and writes find no characteristics until a new connection runs discovery
	 * again.
	 */
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			mGattCharacteristics.clear();
		}
	}

	/**
	 * True only with an adapter and a gatt, the adapter enabled, and mConnectionState connected.
	 * That state is set by connect, by the GATT callback and by the timer's staleness check.
	 */
	public boolean isConnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}
		if (mBluetoothAdapter.isEnabled() && mConnectionState == STATE_CONNECTED) {
			return true;
		}
		return false;
	}

	/**
	 * Runs once discovery has filled the services: subscribes to the temperature characteristic
	 * that updateData reads and starts the polling cycle.
	 */
	private void setCharacteristicNotification() {
		// Index 1 of TEMPERATURE_HANDLER_UUID is the subscribed characteristic; index 0 is the one
		// writeTemperature writes to.
		setCharacteristicNotification(GattAttributes.TEMPERATURE_UUID,
				GattAttributes.TEMPERATURE_HANDLER_UUID[1]);
		// The first timer step runs 3000 ms after discovery, then each later step TIMER_PERIOD
		// after the previous one.
		mHandler.postDelayed(timerRunnable, 3000);
	}

	private void updateData(BluetoothGattCharacteristic characteristic) {

		final byte[] data = characteristic.getValue();
		if (data != null && data.length > 0) {
			// The bytes are one unsigned little-endian number, as GATT sends numbers. For example,
			// bytes {0x2C, 0x01} give "300", and that string is what gets parsed as the battery or
			// temperature value below.
			final StringBuilder sbBuilder = new StringBuilder(data.length);
			int value = 0;
			for (int i = data.length - 1; i >= 0; i--) {
				value = (value << 8) | (data[i] & 0xff);
			}
			sbBuilder.append(value);

			LogUtil.i("返回的信息：" + new String(data) + "--"
					+ sbBuilder.toString());
			// Compared by reference, so it matches only when the callback hands over the same
			// object that is stored in mGattCharacteristics.
			if (characteristic == getCharacteristic(
					GattAttributes.BATTERY_UUID,
					GattAttributes.BATTERY_HANDLER_UUID[0])) {
				onEventHandler(ServiceAction.ACTION_BATTERY_CHANGED,
						Integer.valueOf(sbBuilder.toString()),
						sbBuilder.toString());
				Log.i(TAG, String.format("接收到的数据:  当前电池值为 :%s  ",
						sbBuilder.toString()));
			} else if (characteristic == getCharacteristic(
					GattAttributes.TEMPERATURE_UUID,
					GattAttributes.TEMPERATURE_HANDLER_UUID[1])
					|| characteristic
							.getService()
							.getUuid()
							.toString()
							.startsWith(GattAttributes.TEMPERATURE_UUID)) {
				// 读取温度信息
				onEventHandler(ServiceAction.ACTION_TEMPERATURE_CHANGED,
						Integer.valueOf(sbBuilder.toString()),
						sbBuilder.toString());
				// A temperature reading re-arms the single reconnect attempt in
				// readCharacteristic.
				isRetry = false;
				Log.i(TAG, String.format("接收到的数据:  当前温度值为 :%s  F", sbBuilder.toString()));
				// Read by the timer's 10000 ms staleness check.
				lastReceive = System.currentTimeMillis();
				int temp = Integer.valueOf(sbBuilder.toString());

				// Raises the alarm once when a reading exceeds the setpoint and clears it once
				// when a reading falls back. Example with setpoint 200: 201 opens it, 205 changes
				// nothing, 200 closes it. Food.IllegalTemp means no setpoint, so the check is
				// skipped.
				int Current = SettingUtility.getCurrentTemperature();
				if (Current != Food.IllegalTemp) {

					if (temp > Current) {
						if (!tempAlarm) {
							onAlarm(false);
							tempAlarm = true;
						}
					} else {
						if (tempAlarm) {
							onAlarm(true);
							tempAlarm = false;
						}
					}
				}
			}
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// Connecting starts service discovery, enables notification on ffe0/ffe4 and reports
			// tag 5, flag 1 to listeners. If the adapter is off, tag 6, flag 0 is reported instead.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// 设置蓝牙连接状态//连接成功
				mConnectionState = STATE_CONNECTED;
				LogUtil.i(TAG,
						"Connected to GATT server.--?"
								+ (gatt.getServices().size() == 0));
				// Discovery is requested on mBluetoothGatt; its result arrives in
				// onServicesDiscovered, which fills the cache the polling depends on.
				if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
					Log.i(TAG, "Attempting to start service discovery:"
							+ mBluetoothGatt.discoverServices());
					Log.e(TAG, "连接成功");
					// Matches by the first four hex digits of each UUID, as setNotification
					// computes them.
					setNotification("ffe0", "ffe4", true);
					onEventHandler(
							ServiceAction.ACTION_BLUE_CONNECTED,
							1, null);
				} else {
					onEventHandler(
							ServiceAction.ACTION_BLUE_DISCONNECT,
							0, null);
				}

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// 设置蓝牙连接状态
				mConnectionState = STATE_DISCONNECTED;
				LogUtil.i(TAG, "Disconnected from GATT server.");
				onEventHandler(ServiceAction.ACTION_BLUE_DISCONNECT,
						0, null);
				// Stops polling so no reads or writes go to a link that is down.
				mHandler.removeCallbacks(timerRunnable);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			LogUtil.i(TAG, "onCharacteristicWrite");
			super.onCharacteristicWrite(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			LogUtil.i(TAG, "onCharacteristicChanged");
			updateData(characteristic);
			super.onCharacteristicChanged(gatt, characteristic);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			LogUtil.i(TAG, "onDescriptorRead");
			super.onDescriptorRead(gatt, descriptor, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			LogUtil.i(TAG, "onDescriptorWrite");
			super.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			LogUtil.i(TAG, "onReliableWriteCompleted");
			super.onReliableWriteCompleted(gatt, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			LogUtil.i(TAG, "onReadRemoteRssi-->" + rssi + "----" + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// The RSSI travels as the flag; the empty message becomes "0x1" in onEventHandler.
				onEventHandler(ServiceAction.ACTION_SIGNAL_CHANGED, rssi, "");
			}
			super.onReadRemoteRssi(gatt, rssi, status);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mBluetoothGatt = gatt;
				LogUtil.i(TAG, "onServicesDiscovered");
				if (mBluetoothGatt.getServices() != null) {
					// The cache is rebuilt from scratch on every discovery, so entries from an
					// earlier connection do not linger.
					if (!mGattCharacteristics.isEmpty()) {
						mGattCharacteristics.clear();
					}
				} else {
					return;
				}
				for (BluetoothGattService gattService : mBluetoothGatt
						.getServices()) {
					Map<String, BluetoothGattCharacteristic> currentServiceData = new HashMap<String, BluetoothGattCharacteristic>();
					String serViceUuid = GattAttributes.lookup(gattService
							.getUuid().toString());
					for (BluetoothGattCharacteristic gattCharacteristic : gattService
							.getCharacteristics()) {
						// If two characteristics in one service map to the same looked-up name,
						// the later one overwrites the earlier; services with equal names do the
						// same at the outer level.
						currentServiceData.put(GattAttributes
								.lookup(gattCharacteristic.getUuid().toString()),
								gattCharacteristic);
					}
					mGattCharacteristics.put(serViceUuid, currentServiceData);
				}
				// Runs only after the cache is complete, because the subscription and the timer's
				// reads and writes all look characteristics up there.
				setCharacteristicNotification();

			} else {
				LogUtil.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			LogUtil.i(TAG, "onCharacteristicRead--" + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				updateData(characteristic);
			} else {
				// A failed read is reported as a disconnect, and gatt.connect is retried after
				// 5000 ms if a gatt still exists.
				onEventHandler(ServiceAction.ACTION_BLUE_DISCONNECT,
						0, null);
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (mBluetoothGatt != null) {
							mBluetoothGatt.connect();
						}

					}
				}, 5000);
				BluetoothService1.this.status = BLE_DISCONNECT;
			}
		}
	};

	/**
	 * Zero means no temperature has arrived yet, which keeps the staleness check off until the
	 * first reading.
	 */
	long lastReceive = 0;

	/**
	 * True while the over-setpoint alarm is raised; it keeps updateData from opening or closing
	 * the alarm twice.
	 */
	boolean tempAlarm = false;

	/**
	 * Current timer step, cycling 0 (temperature), 1 (battery), 2 (RSSI).
	 */
	int index = 0;

	/**
	 * 定时器执行
	 */
	Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {

			// Besides writing the request, step 0 marks the link lost if no temperature came
			// within 10000 ms. Example: last reading at 5 s and step 0 at 18 s gives 13 s, so a
			// disconnect is reported.
			if (index == 0) {
				synchronized (mBluetoothGatt) {
					writeTemperature();
					if (mConnectionState == STATE_CONNECTED
							&& lastReceive != 0
							&& System.currentTimeMillis() - lastReceive >= 10000) {
						mConnectionState = STATE_DISCONNECTED;
						onEventHandler(
								ServiceAction.ACTION_BLUE_DISCONNECT,
								0, null);
						status = BLE_DISCONNECT;
					}
					LogUtil.i("writeTemperature");
				}
			} else if (index == 1) {
				synchronized (mBluetoothGatt) {
					getBattery();
					LogUtil.i("getBattery");
				}
			} else if (index == 2) {
				synchronized (mBluetoothGatt) {
					if (mBluetoothGatt != null) {
						mBluetoothGatt.readRemoteRssi();
					}
					LogUtil.i("readRemoteRssi");
				}
			}
			// Wraps 0..2 and reschedules itself. The chain ends only through removeCallbacks in
			// disConnect or in the disconnect callback.
			index++;
			if (index == 3) {
				index = 0;
			}
			mHandler.postDelayed(timerRunnable, TIMER_PERIOD);
		}
	};
	/**
	 * Command bytes: 0x01 is written at each temperature step, 0x02 when the alarm opens and 0x00
	 * when it closes or is acknowledged.
	 */
	byte[] writeTemperature = { 0x01 };
	byte[] oAlarm = { 0x02 };
	byte[] cAlarm = { 0x00 };
	/**
	 * Touched only inside handler runnables. The dialog button does not reset it, so after the
	 * button is pressed the dialog shows again only once a reading drops and then rises again.
	 */
	boolean isAlarmShow = false;
	MediaPlayer mMediaPlayer = null;
	Dialog alermDialog = null;

	/**
	 * 开启Notifications
	 */
	public void setNotification(String serviceUUID,
			String characteristicUUID, boolean enable) {
		// Each UUID is shortened to the first four hex digits of its high 64 bits. Example:
		// 0000ffe0-0000-1000-8000-00805f9b34fb has high bits 0x0000ffe000001000, Long.toHexString
		// drops the leading zeros to give "ffe000001000", and substring(0, 4) gives "ffe0".
		if (mBluetoothGatt != null) {
			for (BluetoothGattService bluetoothGattService : mBluetoothGatt
					.getServices()) {
				String gattServiceUUID = Long
						.toHexString(
								bluetoothGattService.getUuid()
										.getMostSignificantBits()).substring(0,
								4);
				for (BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattService
						.getCharacteristics()) {
					String characterUUID = Long.toHexString(
							bluetoothGattCharacteristic.getUuid()
									.getMostSignificantBits()).substring(0, 4);
					if (gattServiceUUID.equals(serviceUUID)) {
						if (characteristicUUID.equals(characterUUID)) {
							setCharacteristicNotification(
									bluetoothGattCharacteristic, enable);
						}
					}
				}
			}
		}
	}

	/**
	 * Only issues the read; the value comes back through onCharacteristicRead into the battery
	 * branch of updateData.
	 */
	public void getBattery() {
		readCharacteristic(GattAttributes.BATTERY_UUID,
				GattAttributes.BATTERY_HANDLER_UUID[0]);
	}

	public void writeTemperature() {

		writeCharacteristic(GattAttributes.TEMPERATURE_UUID,
				GattAttributes.TEMPERATURE_HANDLER_UUID[0], writeTemperature);
	}

	/**
	 * close false writes 0x02 and shows the dialog; close true writes 0x00, dismisses the dialog
	 * and stops the sound. The write runs on the caller's thread, the UI part on mHandler's
	 * thread.
	 */
	public void onAlarm(final boolean close) {
		writeCharacteristic(GattAttributes.ALARM_UUID,
				GattAttributes.ALARM__HANDLER_UUID[0], close ? cAlarm : oAlarm);

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (!close) {
					if (!isAlarmShow) {
						ShowAlarmDialog(false);
						isAlarmShow = true;
					}
				} else {
					if (isAlarmShow) {
						if (alermDialog != null) {
							alermDialog.cancel();
						}
						isAlarmShow = false;
						if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
							mMediaPlayer.stop();
						}

					}
				}

			}
		});

	}

	@SuppressWarnings("deprecation")
	private void playAlarm() throws IllegalArgumentException,
			SecurityException, IllegalStateException, IOException {
		// Ringtone settings 0, 1 and 2 select the three beeps; any other value keeps
		// alarm_beep_01.
		int ringTone = SettingUtility.getTemperatureRingTone();
		int id = R.raw.alarm_beep_01;
		if (ringTone == 0) {
			id = R.raw.alarm_beep_01;
		} else if (ringTone == 1) {
			id = R.raw.alarm_beep_02;
		} else if (ringTone == 2) {
			id = R.raw.alarm_beep_03;
		}
		// Stops and releases the previous player before creating a new one, so repeated alarms do
		// not stack players.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
		mMediaPlayer = MediaPlayer.create(this, id);
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The looping sound starts only when the alarm stream volume is above zero; otherwise the
		// player is created but stays silent.
		if (audioManager
				.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
			mMediaPlayer.setLooping(true);
			mMediaPlayer.start();
		}
	}

	public void ShowAlarmDialog(boolean cancleable) {
		View view = View.inflate(this, R.layout.dialog_alarm_layout, null);
		alermDialog = new Dialog(this, R.style.style_setting_alarm);
		TextView tvMessage = (TextView) view.findViewById(R.id.tv_message);
		tvMessage.setText(Res.getString(this, R.string.temp_toohigh));
		alermDialog.setContentView(view);
		// The second setType overrides this one, so the window ends up as TYPE_SYSTEM_ALERT, which
		// lets a dialog appear from a service context.
		alermDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
		alermDialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		view.findViewById(R.id.bt_ensure).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Acknowledging closes the dialog, stops the sound and writes 0x00 to the
						// device, but leaves tempAlarm and isAlarmShow as they are.
						alermDialog.cancel();
						if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
							mMediaPlayer.stop();
						}
						writeCharacteristic(GattAttributes.ALARM_UUID,
								GattAttributes.ALARM__HANDLER_UUID[0], cAlarm);
					}
				});
		alermDialog.setCanceledOnTouchOutside(false);
		alermDialog.show();
		try {
			// Played after the dialog is shown; any exception is only printed, and the dialog
			// stays open.
			playAlarm();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 写入数据
	 */
	private void writeCharacteristic(String serViceUUid,
			String handlerUUid, byte[] data) {
		// Does nothing when the service is not cached and only logs when the characteristic is
		// missing. The logged boolean is whether the platform initiated the write.
		if (mGattCharacteristics != null
				&& mGattCharacteristics.get(serViceUUid) != null) {
			BluetoothGattCharacteristic characteristic = mGattCharacteristics.get(serViceUUid).get(handlerUUid);
			if (characteristic == null) {
				Log.w(TAG, "characteristic null");
				return;
			}
			characteristic.setValue(data);
			boolean status = mBluetoothGatt.writeCharacteristic(characteristic);
			Log.w(TAG, "Write Status: " + status);
		}
	}

	/**
	 * Returns null when there is no adapter or gatt, a key is empty, or nothing is cached under
	 * those keys.
	 */
	private BluetoothGattCharacteristic getCharacteristic(String serViceUUID,
			String handlerUUID) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return null;
		}
		if (TextUtils.isEmpty(serViceUUID) || TextUtils.isEmpty(handlerUUID)) {
			LogUtil.w(TAG, "serViceUUid ==null | handlerUUid==null");
			return null;
		}
		BluetoothGattCharacteristic mBluetoothGattCharacteristic = null;
		if (mGattCharacteristics.get(serViceUUID) != null) {
			mBluetoothGattCharacteristic = mGattCharacteristics.get(
					serViceUUID).get(handlerUUID);

		}
		return mBluetoothGattCharacteristic;
	}

	/**
	 * 读取Characteristic的信息
	 * 
	 * @param handlerUUID
	 */

	private void readCharacteristic(String serViceUUID, String handlerUUID) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		if (TextUtils.isEmpty(serViceUUID) || TextUtils.isEmpty(handlerUUID)) {
			LogUtil.w(TAG, "serViceUUid ==null | handlerUUid==null");
			return;
		}
		BluetoothGattCharacteristic mBluetoothGattCharacteristic = mGattCharacteristics
				.get(serViceUUID) == null ? null : mGattCharacteristics.get(serViceUUID).get(handlerUUID);
		if (mBluetoothGattCharacteristic == null) {
			LogUtil.w(TAG, "mBluetoothGattCharacteristic==null");
			// Tries one reconnect to the remembered address, which reuses the existing gatt.
			// isRetry blocks further tries until a temperature reading arrives.
			if(!isRetry &&address!=null){
				connect(address);
				isRetry = true;
			}
			return;
		}
		
		mBluetoothGatt.readCharacteristic(mBluetoothGattCharacteristic);
	}

	boolean isRetry = false;
	
	
	/**
	 * 开启Notifications
	 */
	private void setCharacteristicNotification(String serviceUUid,
			String handlerUUid) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		if (TextUtils.isEmpty(serviceUUid) || TextUtils.isEmpty(handlerUUid)) {
			LogUtil.w(TAG, "serViceUUid ==null | handlerUUid==null");
			return;
		}
		BluetoothGattCharacteristic mBluetoothGattCharacteristic = mGattCharacteristics
				.get(serviceUUid) == null ? null : mGattCharacteristics.get(serviceUUid).get(handlerUUid);
		if (mBluetoothGattCharacteristic == null) {
			LogUtil.w(TAG, "mBluetoothGattCharacteristicd==null");
			return;
		}
		final int charaProp = mBluetoothGattCharacteristic.getProperties();
		// A readable characteristic is read, and any previous subscription is cleared first; a
		// notifying one is then subscribed.
		if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
			// If there is an active notification on a characteristic, clear
			// it first so it doesn't update the data field on the user
			// interface.
			if (mNotifyCharacteristic != null) {
				setCharacteristicNotification(mNotifyCharacteristic, false);
				mNotifyCharacteristic = null;
			}
			mBluetoothGatt.readCharacteristic(mBluetoothGattCharacteristic);
		}
		if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
			mNotifyCharacteristic = mBluetoothGattCharacteristic;
			setCharacteristicNotification(mBluetoothGattCharacteristic, true);
		}
	}

	/**
	 * 开启Notifications
	 */
	@SuppressLint("NewApi")
	private void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		// Both halves are needed: the local flag makes the stack deliver onCharacteristicChanged,
		// and the descriptor write tells the peripheral to send notifications.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(UUID
						.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
		// If the standard client configuration descriptor is absent, it falls back to the
		// characteristic's first descriptor, looked up by its own UUID.
		if (descriptor == null) {
			descriptor = characteristic.getDescriptor(UUID
					.fromString(characteristic.getDescriptors().get(0).getUuid()
							.toString()));
		}
		if (descriptor == null) {
			Log.w(TAG, "descriptor ==null");
		}
		descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
				: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		if (mBluetoothGatt == null) {
			Log.w(TAG, "mBluetoothGatt==null");
			return;
		} else {
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

}
