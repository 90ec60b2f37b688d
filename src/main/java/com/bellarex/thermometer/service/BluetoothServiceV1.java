/*
 * Runs as a bound Android service that finds, connects to and polls one Bluetooth LE thermometer,
 * then reports what it reads to listeners registered by tag. Clients bind, call setUpBluetooth to
 * obtain the adapter, scan with scanDevice, and then call connect. The GATT callback drives what
 * follows: service discovery fills the characteristic map, notifications are enabled, and
 * timerRunnable cycles through a temperature request, a battery read and an RSSI read on mHandler.
 * Incoming values pass through updateData to onEventHandler, and temperature readings above the
 * user's setting raise a device alarm, a system dialog and a looping sound.
 */
package com.bellarex.thermometer.service;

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
public class BluetoothServiceV1 extends Service {
	
	/**
	 * Values for the status field, which the callback and the polling cycle set to BLE_DISCONNECT
	 * when a link is judged lost.
	 */
	private final int BLE_CONNECTED = 1;
	private final int BLE_CONNECTING = 2;
	private final int BLE_DISCONNECT = 0;  
	private  int status  = BLE_DISCONNECT;
	
	
	/**
	 * These equal BluetoothProfile.STATE_DISCONNECTED and STATE_CONNECTED, so the profile values
	 * that the GATT callback stores in mConnectionState compare correctly in isConnect and
	 * timerRunnable.
	 */
	private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTED = 2;
	/** Stops scanning after 10 seconds. */
	private static final long SCAN_PERIOD = 10000;

	/**
	 * Delay between polling steps; with three steps, each one repeats every 18 seconds.
	 */
	private static final long TIMER_PERIOD = 6000;
	
	
	String TAG = this.getClass().getName();

	float batteryLevel = 0.0f;

	/**
	 * Created with the service instance, so it runs on the main looper; the scan stop, the polling
	 * cycle, reconnect retries and all dialog work are posted here.
	 */
	Handler mHandler = new Handler() {
		
	};

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
	    // Destroying the service drops the link, stops the polling cycle and frees the alarm sound.
	    disConnect();
	    if (mMediaPlayer != null) {
	    	mMediaPlayer.release();
	    }
		super.onDestroy();
	}


	// 蓝牙设备搜索回调接口
	BluetoothAdapter.LeScanCallback mLeScanCallback;
	List<IScanInfoListener> mScans;

	
	
	private final IBinder mBinder = new LocalBinder();
	
	
	public class LocalBinder extends Binder {  
		public BluetoothServiceV1 getService() {  
            return BluetoothServiceV1.this;  
       }  
   }  
	
	
	/**
	 * Keyed by the caller's tag as a string, so registering the same tag again replaces the
	 * earlier listener. The concurrent map lets onEventHandler iterate while listeners register or
	 * unregister.
	 */
	Map<String, IReceiveInfoListener> mCallbacks;

	BluetoothManager bluetoothManager = null;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Disconnects and then closes the GATT object, so after unbinding a new connect call
		// builds a fresh connection rather than reusing one.
		disConnect();
		System.out.println(TAG+"---onUnbind");
		close();
		return super.onUnbind(intent);
	}

	public BluetoothServiceV1() {
		mCallbacks = new ConcurrentHashMap<String, IReceiveInfoListener>();
		mScans = new ArrayList<IScanInfoListener>();
	}
	

	public void registListener(int tag, IReceiveInfoListener infoistener) {
		mCallbacks.put(String.valueOf(tag), infoistener);
	}
	
	public void unregistListener(int tag) {
		mCallbacks.remove(String.valueOf(tag));
	}

	/**
	 * Fans one event out to every registered listener; a null or empty message is replaced by a
	 * fixed placeholder string, as happens for RSSI events.
	 */
	public void onEventHandler(int tag, int flag, String message) {
		if (mCallbacks == null || mCallbacks.isEmpty()) {
			return;
		}
		for(Map.Entry<String, IReceiveInfoListener> item:mCallbacks.entrySet()){
			item.getValue().onReceiveData(tag,flag,TextUtils.isEmpty( message)?"0x1":message);
		}
	}
	/**
	 * Only this method assigns mBluetoothAdapter, so scanDevice and connect depend on it having
	 * run first. The result goes only to the listener passed in, under the ACTION_BATTERY_CHANGED
	 * tag with ACTION_BLUETOOTH_SETUP as the flag.
	 */
	public void setUpBluetooth(IReceiveInfoListener infoistener) {

		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		}
		// 获得蓝牙适配器
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {//判断蓝牙是否打开
			infoistener.onReceiveData(ServiceAction.ACTION_BATTERY_CHANGED, ServiceAction.ACTION_BLUETOOTH_SETUP, String.valueOf(true));
		} else {
			infoistener.onReceiveData(ServiceAction.ACTION_BATTERY_CHANGED, ServiceAction.ACTION_BLUETOOTH_SETUP, String.valueOf(false));
		}
	}


	public boolean scanDevice(IScanInfoListener listener) {
		// Each call adds the listener again, so every result goes to every listener added since
		// the scan last stopped.
		mScans.add(listener);
		
		// One callback object is created and reused, so stopScan can pass the same instance that
		// started the scan.
		if(mLeScanCallback==null){
			mLeScanCallback =new BluetoothAdapter.LeScanCallback() {
		        public void onLeScan(final BluetoothDevice device, int rssi,byte[] scanRecord) {
	            	for(IScanInfoListener slistener:mScans){
	            		slistener.onScan(device);
	            	}
	            }
	        };
		}
        // Each call posts its own stop and none are removed, so a scan restarted while another is
        // running ends when the earlier timer fires.
        mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				 stopScan();
			}
		}, SCAN_PERIOD);
		mScanning=true;
    	return mBluetoothAdapter.startLeScan(mLeScanCallback);
	}
	
	private boolean mScanning;
    /**
     * The mScanning guard makes the timed stop and a manual stop harmless together: only the first
     * stops the scan and clears the listeners.
     */
    public void stopScan() {
        if (mBluetoothAdapter != null && mScanning) {
           mScanning=false;
        	mBluetoothAdapter.stopLeScan(mLeScanCallback);
        	mScans.clear();
        }
    }
	private String address;
	BluetoothDevice mCurrentDevice;
	/**
	 * A repeat call for the current address reuses the existing GATT object through connect(); any
	 * other address gets a new one. True means the attempt started, and the real link is reported
	 * later through onConnectionStateChange.
	 */
	public boolean connect(final String address) {
		if (this.address != null && address.equals(this.address)&& mBluetoothGatt != null) {
			Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			if (mBluetoothGatt.connect()) {
				mConnectionState = STATE_CONNECTED;
				return true;
            } else {
                return false;
            }
        }
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
		// autoConnect is true, so the stack keeps trying to reach the device in the background. A
		// GATT object held for another address is closed first.
		close();
		mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
		Log.d(TAG, "Trying to create a new connection.");
		this.address = address;
		mCurrentDevice=device;
        mConnectionState = STATE_CONNECTED;
        return true;
	}
	/**
	 * Stops the polling cycle and asks the stack to drop the link but keeps the GATT object, so
	 * connect with the same address can reuse it; close releases it. The result is false on every
	 * path.
	 */
	public boolean disConnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
		} else {
			mHandler.removeCallbacks(timerRunnable);
			mBluetoothGatt.disconnect();
			LogUtil.i(TAG,"disConnect");
		}
		return false;
	}
	/**
	 * Also empties the characteristic map, so every lookup fails until the next service discovery
	 * fills it again.
	 */
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			mGattCharacteristics.clear();
		}
	}
	
	public boolean isConnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
		} else {
			return mBluetoothAdapter.isEnabled() && mConnectionState == STATE_CONNECTED;
		}
		return false;
	}

	private int mConnectionState = STATE_DISCONNECTED;

	/**
	 * Service name to characteristic name to characteristic. Keys are what GattAttributes.lookup
	 * returns for each UUID, and callers query with GattAttributes constants, so a characteristic
	 * is reachable only when the two agree. A later characteristic with the same key replaces an
	 * earlier one.
	 */
	private Map<String, Map<String, BluetoothGattCharacteristic>> mGattCharacteristics = new HashMap<String, Map<String, BluetoothGattCharacteristic>>();

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState) {
			// Connected is reported before services are known; polling starts only after discovery
			// succeeds. If the adapter has been switched off, a disconnect is reported and
			// discovery is skipped.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                LogUtil.i(TAG,
                        "Connected to GATT server.--?"+(gatt.getServices().size()==0));
                if(mBluetoothAdapter==null||!mBluetoothAdapter.isEnabled()){
                	onEventHandler(ServiceAction.ACTION_BLUE_DISCONNECT,0,null);
                	return;
                }
                Log.i(TAG, "Attempting to start service discovery:"
                        + mBluetoothGatt.discoverServices());
                onEventHandler(ServiceAction.ACTION_BLUE_CONNECTED,1,null);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                LogUtil.i(TAG, "Disconnected from GATT server.");
                onEventHandler(ServiceAction.ACTION_BLUE_DISCONNECT,0,null);
                mHandler.removeCallbacks(timerRunnable);
            }
		}

		
		@Override
		public 	void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
			 LogUtil.i(TAG, "onCharacteristicWrite");
			super.onCharacteristicWrite(gatt, characteristic, status);
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			 // Notifications take the same parsing path as reads.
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
			LogUtil.i(TAG, "onReadRemoteRssi-->"+rssi+"----"+status);
			if(status==BluetoothGatt.GATT_SUCCESS){
				 // The signal strength travels in the flag argument; the empty message becomes the
				 // placeholder in onEventHandler.
				 onEventHandler(ServiceAction.ACTION_SIGNAL_CHANGED,rssi,"");
			}
		
			super.onReadRemoteRssi(gatt, rssi, status);
		}
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Rebuilds the characteristic map from scratch, then enables temperature notification,
			// which also schedules the polling cycle.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mBluetoothGatt =gatt;
				LogUtil.i(TAG, "onServicesDiscovered");
				if(mBluetoothGatt.getServices()==null){
					return;
				}
				if (!mGattCharacteristics.isEmpty()) {
					mGattCharacteristics.clear();
				}
				for (BluetoothGattService gattService :mBluetoothGatt.getServices()) {
					Map<String, BluetoothGattCharacteristic> currentServiceData = new HashMap<String, BluetoothGattCharacteristic>();
					String serViceUuid = GattAttributes.lookup(gattService.getUuid().toString());
					for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
						currentServiceData.put(GattAttributes.lookup(gattCharacteristic.getUuid().toString()),gattCharacteristic);
					}
					mGattCharacteristics.put(serViceUuid, currentServiceData);
				}
				setCharacteristicNotification();
			} else {
				LogUtil.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
			LogUtil.i(TAG, "onCharacteristicRead--"+status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				updateData(characteristic);
			} else {
				// A failed read is treated as a lost link: listeners get a disconnect event, and
				// the existing GATT object retries connect five seconds later.
				onEventHandler(ServiceAction.ACTION_BLUE_DISCONNECT,0,null);
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(mBluetoothGatt !=null) {
							mBluetoothGatt.connect();
						}
					}
				}, 5000);
			
				BluetoothServiceV1.this.status = BLE_DISCONNECT;
			}
		}
	};

	long lastReceive = 0;
	boolean tempAlarm = false;

	/**
	 * Position in the three-step polling cycle: 0 temperature, 1 battery, 2 RSSI.
	 */
	int index = 0;
	// 依次轮询：写温度指令、读电量、读信号强度
	Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {
			if (index == 0) {
				synchronized (mBluetoothGatt) {
					writeTemperature();
					// Link-silence check reusing SCAN_PERIOD (10 s). For example, a last
					// temperature at t=0 checked at t=18 s gives 18000 >= 10000, so a disconnect
					// is reported. A lastReceive of 0 means no temperature has arrived yet, and
					// the check is skipped.
					if (mConnectionState == STATE_CONNECTED && lastReceive != 0 && (System.currentTimeMillis() - lastReceive) >= SCAN_PERIOD) {
						mConnectionState = STATE_DISCONNECTED;
						onEventHandler(ServiceAction.ACTION_BLUE_DISCONNECT, 0, null);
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
			
			// Wraps 0, 1, 2, 0, and so on.
			index++;
			if (index == 3) {
				index = 0;
			}
			mHandler.postDelayed(timerRunnable, TIMER_PERIOD);
		}
	};

	/**
	 * A failure while enabling notification is only printed; polling still begins 3 seconds later.
	 */
	private void setCharacteristicNotification() {
		try {
			setCharacteristicNotification(GattAttributes.TEMPERATURE_UUID,
					GattAttributes.TEMPERATURE_HANDLER_UUID[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mHandler.postDelayed(timerRunnable, 3000);
	}

	/**
	 * Characteristics are matched by object identity against the cached map entries. Temperature
	 * also matches any characteristic whose service UUID starts with TEMPERATURE_UUID. Beyond four
	 * bytes, the earliest shifted bytes fall out of the 32-bit int.
	 */
	private void updateData(BluetoothGattCharacteristic characteristic) {
			byte[] data = characteristic.getValue();
			if (data != null && data.length > 0) {
				StringBuilder sbBuilder = new StringBuilder(data.length);
				int value = 0;
				for (int i = data.length - 1; i >= 0; i--)
					value = (value << 8) | (data[i] & 0xff);
				sbBuilder.append(value);

				LogUtil.i("返回的信息：" + new String(data) + "--"+ sbBuilder.toString());
				if(characteristic == getCharacteristic(GattAttributes.BATTERY_UUID,GattAttributes.BATTERY_HANDLER_UUID[0])){
					// The bytes are one unsigned little-endian number, as GATT sends numbers. For
					// example, bytes {0x2C, 0x01} give "300", which is then parsed as an int.
					onEventHandler(ServiceAction.ACTION_BATTERY_CHANGED, Integer.valueOf(sbBuilder.toString()),sbBuilder.toString());
					Log.i(TAG, String.format("接收到的数据:  当前电池值为 :%s  ",sbBuilder.toString()));
				}else if(characteristic == getCharacteristic(GattAttributes.TEMPERATURE_UUID,GattAttributes.TEMPERATURE_HANDLER_UUID[1]) ||characteristic.getService().getUuid().toString().startsWith(GattAttributes.TEMPERATURE_UUID)){
					onEventHandler(ServiceAction.ACTION_TEMPERATURE_CHANGED, Integer.valueOf(sbBuilder.toString()),sbBuilder.toString());
					// A received temperature re-arms the single reconnect attempt in
					// readCharacteristic.
					isRetry =false;
					Log.i(TAG, String.format("接收到的数据:  当前温度值为 :%s  F",sbBuilder.toString()));
					// Only temperature readings refresh this, so the silence check in
					// timerRunnable watches temperature alone.
					lastReceive = System.currentTimeMillis();
					
					int temp = Integer.valueOf(sbBuilder.toString());
					int Current = SettingUtility.getCurrentTemperature();
					// Edge-triggered on tempAlarm. With a setting of 180, readings 175, 182, 185,
					// 179 call onAlarm(false) once at 182 and onAlarm(true) at 179. A reading
					// equal to the setting counts as not above it.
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

	public void getBattery() {
		readCharacteristic(GattAttributes.BATTERY_UUID,
				GattAttributes.BATTERY_HANDLER_UUID[0]);
	}

	/**
	 * Payloads written to the device: the first on each temperature step, the second when the
	 * alarm opens, and the third when it closes.
	 */
	byte[] writeTemperature = { 0x01 };
	byte[] oAlarm = { 0x02 };
	byte[] cAlarm = { 0x00 };
	public void writeTemperature() {
		writeCharacteristic(GattAttributes.TEMPERATURE_UUID,
				GattAttributes.TEMPERATURE_HANDLER_UUID[0], writeTemperature);
	}
	boolean isAlarmShow = false;
	/**
	 * The device write happens at once on the calling thread; dialog and sound work is posted to
	 * mHandler because views must be touched on the main thread. isAlarmShow keeps a second dialog
	 * from opening.
	 */
	public void onAlarm(final boolean close) {
		
		writeCharacteristic(GattAttributes.ALARM_UUID,
				GattAttributes.ALARM__HANDLER_UUID[0], close ? cAlarm : oAlarm);
		
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (!close && !isAlarmShow) {
					
					ShowAlarmDialog(false);
					isAlarmShow = true;
					
				} else if (close && isAlarmShow) {
					if (alermDialog != null) {
						alermDialog.cancel();
					}
					isAlarmShow = false;
					if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
						mMediaPlayer.stop();
					}
				}
			}
		});
	}
	
	
	MediaPlayer mMediaPlayer = null;
	/**
	 * Ring-tone settings 0 to 2 choose a sound, and any other value keeps the first. When the
	 * alarm stream volume is zero, the player is created but not started.
	 */
	private void playAlarm() throws IllegalArgumentException,
			SecurityException, IllegalStateException, IOException {
		int ringTone = SettingUtility.getTemperatureRingTone();
		int id = R.raw.alarm_beep_01;
		if (ringTone == 0) {
			id = R.raw.alarm_beep_01;
		} else if (ringTone == 1) {
			id = R.raw.alarm_beep_02;
		} else if (ringTone == 2) {
			id = R.raw.alarm_beep_03;
		}

		// Any earlier player is stopped and released before it is replaced, so two loops do not
		// play at once.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}

		mMediaPlayer = MediaPlayer.create(this, id);
		
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE); 
		int currentVoice = audioManager.getStreamVolume(AudioManager.STREAM_ALARM); 
		if (currentVoice == 0) {
			return;
		}
		
		mMediaPlayer.setLooping(true);
		mMediaPlayer.start();
	}

	Dialog alermDialog = null;

	/**
	 * The later setType wins, so the window is TYPE_SYSTEM_ALERT, which lets a service show it
	 * without an activity. The cancleable argument does not affect the dialog.
	 */
	public void ShowAlarmDialog(boolean cancleable) {
		final View view = View
				.inflate(this, R.layout.dialog_alarm_layout, null);
		alermDialog = new Dialog(this, R.style.style_setting_alarm);
		TextView tvMessage = (TextView) view.findViewById(R.id.tv_message);
		tvMessage.setText(Res.getString(this, R.string.temp_toohigh));
		alermDialog.setContentView(view);
		alermDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
		alermDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		view.findViewById(R.id.bt_ensure).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The button silences the dialog, the sound and the device, but it leaves
						// isAlarmShow and tempAlarm set, so no new dialog appears until a reading
						// at or below the setting calls onAlarm(true).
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
	 * Does nothing when the service or characteristic is not in the map. Writes are not queued,
	 * and the logged status shows whether the stack accepted the request.
	 */
	private void writeCharacteristic(String serViceUUid, String handlerUUid,
			byte[] data) {
		if (mGattCharacteristics != null) {
			// 检查蓝牙GATT服务是否存在
			Map<String, BluetoothGattCharacteristic> serviceCharacteristics = mGattCharacteristics
					.get(serViceUUid);
			if (serviceCharacteristics != null) {
				BluetoothGattCharacteristic characteristic = serviceCharacteristics
						.get(handlerUUid);
				if (characteristic == null) {
					Log.w(TAG, "characteristic null");
					return;
				} else {
					characteristic.setValue(data);
					boolean status = mBluetoothGatt
							.writeCharacteristic(characteristic);
					Log.w(TAG, "Write Status: " + status);
				}
			}
		}
	}

	/**
	 * Returns null when there is no GATT object, a name is empty, or the map has no match;
	 * updateData's identity checks then fail.
	 */
	private BluetoothGattCharacteristic getCharacteristic(String serViceUUid,String handlerUUid) {
		// 检查蓝牙适配器是否已经连接
		BluetoothGattCharacteristic mBluetoothGattCharacteristic = null;
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
		} else if (TextUtils.isEmpty(serViceUUid) || TextUtils.isEmpty(handlerUUid)) {
			LogUtil.w(TAG, "serViceUUid ==null | handlerUUid==null");
		} else if (mGattCharacteristics.get(serViceUUid) != null) {
			mBluetoothGattCharacteristic = mGattCharacteristics.get(serViceUUid).get(handlerUUid);
		}
		return mBluetoothGattCharacteristic;
	}
	boolean isRetry = false;
	/**
	 * When the characteristic is missing, this reconnects once through connect(address); isRetry
	 * blocks further attempts until a temperature arrives.
	 */
	private void readCharacteristic(String serViceUUid, String handlerUUid) {
		// 检查蓝牙适配器是否已经连接
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
		} else if (TextUtils.isEmpty(serViceUUid)|| TextUtils.isEmpty(handlerUUid)) {
			LogUtil.w(TAG, "serViceUUid ==null | handlerUUid==null");
		} else {
			BluetoothGattCharacteristic mBluetoothGattCharacteristic = mGattCharacteristics.get(serViceUUid) == null ? null : mGattCharacteristics.get(serViceUUid).get(handlerUUid);
			if (mBluetoothGattCharacteristic == null) {
				LogUtil.w(TAG, "mBluetoothGattCharacteristic==null");
				// 特征为空时重连一次
				if (!isRetry && address != null) {
					connect(address);
					isRetry = true;
				}
			} else {
				mBluetoothGatt.readCharacteristic(mBluetoothGattCharacteristic);
			}
		}
	}

	BluetoothGattCharacteristic mNotifyCharacteristic;

	/**
	 * A readable characteristic is read once right away; before that read, any earlier
	 * notification subscription is turned off. A notifying characteristic is then subscribed and
	 * remembered in mNotifyCharacteristic.
	 */
	private void setCharacteristicNotification(String serviceUUid,
			String handlerUUid) {
		BluetoothGattCharacteristic mBluetoothGattCharacteristic = null;
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
		} else if (TextUtils.isEmpty(serviceUUid)
				|| TextUtils.isEmpty(handlerUUid)) {
			LogUtil.w(TAG, "serViceUUid ==null | handlerUUid==null");
		} else {
			mBluetoothGattCharacteristic = mGattCharacteristics.get(serviceUUid)
					.get(handlerUUid);
			if (mBluetoothGattCharacteristic == null) {
				LogUtil.w(TAG, "mBluetoothGattCharacteristicd==null");
				return;
			}
			final int charaProp = mBluetoothGattCharacteristic.getProperties();
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
				// 如果以前设置过 notify，先关闭它
				if (mNotifyCharacteristic != null) {
					setCharacteristicNotification(mNotifyCharacteristic, false);
					mNotifyCharacteristic = null;
				}

				mBluetoothGatt.readCharacteristic(mBluetoothGattCharacteristic);
			}
			if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
				mNotifyCharacteristic = mBluetoothGattCharacteristic;
				// 开启该特征的 Notification
				setCharacteristicNotification(mBluetoothGattCharacteristic,
						true);
			}
		}
	}

	/**
	 * Enabling notification needs two steps: the local flag, then writing the configuration
	 * descriptor to the device. If the standard client configuration descriptor is absent, the
	 * characteristic's first descriptor is used instead.
	 */
	private void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
		} else {
			// 设置特征的 Notification
			
			mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
			// 设置客户端特征值的 Descriptor
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
			if(descriptor==null){
				descriptor = characteristic.getDescriptor(UUID.fromString(characteristic.getDescriptors().get(0).getUuid().toString()));
			}
			if(descriptor==null){
				Log.w(TAG, "descriptor ==null");
				
			}
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			if(mBluetoothGatt==null){
				Log.w(TAG, "mBluetoothGatt==null");
			}else{
				mBluetoothGatt.writeDescriptor(descriptor);
			}
		}
	}
}
