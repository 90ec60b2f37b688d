/*
 * Runs a bound service for one BLE thermometer link: it scans, opens a GATT connection, subscribes
 * to the ffe4 characteristic of the ffe0 service and reports events to one registered
 * IReceiveInfoListener as ServiceAction tags. Notification bytes gather in buff_ and are parsed as
 * one JSON object on a Timer thread 200 ms after the first chunk. Outgoing text is cut into
 * 20-character pieces in pieces_, written one per onCharacteristicWrite. Callbacks post their
 * listener calls to mHandler. A loop started in onCreate reads RSSI every 6 s and flags 5 s of
 * silence, and setUpBluetooth must run before scanning or connecting.
 */
package com.bellarex.thermometer.service;

import android.annotation.TargetApi;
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
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.bellarex.thermometer.bean.SettingUtility;
import com.bellarex.thermometer.ui.AlarmHandler;
import com.bellarex.thermometer.util.LogUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

@TargetApi(18)
public class BluetoothService extends Service {
    /**
     * Returned by onBind, so a client in the same process gets this service instance and calls its
     * public methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothService getService(){
            return BluetoothService.this;
        }
    }
    /**
     * Connection state codes; status follows the GATT connection callbacks and disConnect.
     */
    private final int BLE_CONNECTED = 1;
    private final int BLE_CONNECTING = 2;
    private final int BLE_DISCONNECT = 0;

    private int status = BLE_DISCONNECT;
    private static final long SCAN_PERIOD = 6000;  // Stops scanning after 6 seconds.
    private static final long TIMER_PERIOD = 6000; // Connection check runs every 6 seconds.
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String address;
    private boolean mScanning;
    String TAG = this.getClass().getName();
    float batteryLevel = 0;
    /**
     * Subclass with no overrides, used only to post work; GATT and Timer callbacks hand their
     * listener calls to it so they run on the thread that created the service.
     */
    Handler mHandler = new Handler() {
    };

    /**
     * Receives each device found while a scan runs; every scanDevice call replaces it.
     */
    IScanInfoListener Scan_listener_;

    private final IBinder mBinder = new LocalBinder();
    BluetoothManager bluetoothManager = null;
    BluetoothDevice  mCurrentDevice;
    /**
     * Wall-clock time in ms of the last ffe4 notification; 0 means none has arrived yet, which
     * keeps the 5-second silence check in timerRunnable from firing.
     */
    long last_rect_time =0;


    /**
     * Handles connection, discovery, notification, write and RSSI results for the gatt opened in
     * connect(BluetoothDevice).
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A link lost out of range comes with an error code, so a disconnect is handled
            // whatever the status; other non-success events are ignored.
            if (status == BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // A connect reported while the adapter is off is treated as a lost link, and
                    // status keeps its previous value.
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){

                        Log.e("dev", "连接成功");
                        BluetoothService.this.status = BLE_CONNECTED;
                        // Notifications can only be enabled after discovery, so
                        // onServicesDiscovered takes the next step.
                        gatt.discoverServices();

                        // A zero-delay post moves the listener call off the Bluetooth callback
                        // thread; the message carries the device address.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(ReceiveInfoListener_!= null){
                                    Log.d("dev","listener:"+ReceiveInfoListener_.toString());
                                    ReceiveInfoListener_.onReceiveData(ServiceAction.ACTION_BLUE_CONNECTED, 0, mCurrentDevice.getAddress());
                                }
                            }
                        }, 0);

                    }else {
                        Log.e("dev", "连接断掉");
                        OnDisConnect();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.e("dev", "连接断掉");
                    BluetoothService.this.status = BLE_DISCONNECT;
                    OnDisConnect();
                }
            }

        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.e("dev", "数据");
            String uuid = characteristic.getUuid().toString();
            // Matched by substring of the full UUID text; only these bytes feed the JSON buffer,
            // and the timestamp resets the silence check.
            if (uuid.contains("ffe4")) {
                data_handler(characteristic.getValue());
                last_rect_time = System.currentTimeMillis();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e("dev", "服务加载成功");
                // Subscribes to ffe4 under ffe0, after which readings arrive through
                // onCharacteristicChanged.
                setNotification("ffe0", "ffe4", true);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The stack takes the next piece only once this one is written.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    pieces_.poll();
                    writeNextPiece();
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, int status) {
             // Answers readRemoteRssi from timerRunnable; the RSSI value reaches the listener as
             // the flag of ACTION_SIGNAL_CHANGED.
             if (gatt.connect()){

                Log.e("dev", "rssi:" + rssi);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(ReceiveInfoListener_!= null){
                            Log.d("dev","listener:"+ReceiveInfoListener_.toString());
                            ReceiveInfoListener_.onReceiveData(ServiceAction.ACTION_SIGNAL_CHANGED, rssi, null);
                        }
                    }
                }, 0);
            }

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts the periodic link check, which reposts itself every TIMER_PERIOD until onDestroy
        // removes it.
        mHandler.postDelayed(timerRunnable, TIMER_PERIOD);
    }


    @Override
    public void onDestroy() {
        // Removed first so no check runs against the gatt that disConnect is about to close.
        mHandler.removeCallbacks(timerRunnable);
        disConnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // disConnect drops the gatt, so close only has something to release if disConnect returned
        // early.
        disConnect();
        System.out.println(TAG + "---onUnbind");
        close();
        return super.onUnbind(intent);
    }

    IReceiveInfoListener ReceiveInfoListener_;

    /**
     * Holds a single listener; each call replaces the previous one, and tag is ignored.
     */
    public void registListener(int tag ,IReceiveInfoListener infoistener) {
        this.ReceiveInfoListener_ = infoistener;
    }

    public void unregistListener(int tag){
    }

    public void onEventHandler(int tag,int flag,String message)
    {
    }

    /**
     * Must run before scanDevice or connect(String), which use mBluetoothAdapter without a null
     * check. It answers through the listener passed in, not the registered one, with tag
     * ACTION_BATTERY_CHANGED, flag ACTION_BLUETOOTH_SETUP and message "true" only when an adapter
     * exists and is enabled.
     */
    public void setUpBluetooth(IReceiveInfoListener infoistener){
        if(bluetoothManager== null){
            bluetoothManager = ( BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        }

        if(mBluetoothAdapter == null){
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
            infoistener.onReceiveData(ServiceAction.ACTION_BATTERY_CHANGED, ServiceAction.ACTION_BLUETOOTH_SETUP, String.valueOf(true));
        }else {
            infoistener.onReceiveData(ServiceAction.ACTION_BATTERY_CHANGED, ServiceAction.ACTION_BLUETOOTH_SETUP, String.valueOf(false));
        }
    }

    /**
     * Returns false without scanning while a scan is running. Any open gatt is disconnected first,
     * and the posted stopScan ends the scan after SCAN_PERIOD. The result is startLeScan's, but
     * mScanning is already true, so it stays set for those 6 s either way.
     */
    public boolean scanDevice(IScanInfoListener listener) {
        if (mScanning == true) {
            return false;
        }
        disConnect();
        Scan_listener_ = listener;
        // Built once and reused so stopLeScan gets the same object startLeScan registered; it
        // forwards to whichever listener the latest scanDevice stored.
        if (mLeScanCallback == null) {
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    Scan_listener_.onScan(device);
                }
            };
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
            }
        }, SCAN_PERIOD);
        mScanning = true;

        return mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    //停止扫描
    public void stopScan()
    {
        // The flag lets a manual stop and the later timed stop both run while only the first calls
        // stopLeScan.
        if (mBluetoothAdapter != null && mScanning == true) {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }



    BluetoothAdapter.LeScanCallback mLeScanCallback;
    /**
     * When addr matches the last device's address and a gatt exists, that gatt is reused and its
     * connect() result returned; otherwise the address is resolved through the adapter. The real
     * link state arrives later in onConnectionStateChange.
     */
    public boolean connect(String addr)
    {
        if (address != null && addr.equals(address) && mBluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(addr);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        return connect(device);
    }
    /**
     * A new connection returns true as soon as connectGatt is called; autoConnect false makes a
     * direct connection attempt.
     */
    private boolean connect(final BluetoothDevice device) {

        boolean flag = true;

        // An existing gatt for the same device reconnects; one for another device is closed first.
        if (mBluetoothGatt != null && device.equals(mCurrentDevice)) {
            flag = mBluetoothGatt.connect();
        } else {
            // Closing first keeps one gatt client at a time; mCurrentDevice and address then point
            // at the new device for later reuse checks.
            close();
            mCurrentDevice = device;
            address = device.getAddress();
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        }

        return flag;
    }

    /**
     * Disconnects, closes and forgets the gatt, marks the state disconnected and drops queued
     * writes, returning false on every path. mCurrentDevice and address are kept, so a later
     * connect(String) to the same address opens a fresh gatt because mBluetoothGatt is null.
     */
    public boolean disConnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        status = BLE_DISCONNECT;
        pieces_.clear();
        LogUtil.i(TAG, "disConnect");

        return false;
    }

    /**
     * Releases the gatt without a disconnect request and without touching status or the write
     * queue.
     */
    public void close()
    {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * True only when an adapter is on, a gatt object exists and the last connection callback set
     * BLE_CONNECTED.
     */
    public boolean isConnect(){
        boolean flag = false;
        if(mBluetoothAdapter == null || mBluetoothGatt == null)
        {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }

        if(mBluetoothAdapter.isEnabled() && status == BLE_CONNECTED){ //连接正常
            flag = true;
        }
        return flag;
    }

    /**
     * Called from the connection callback and the silence check; the listener gets
     * ACTION_BLUE_DISCONNECT on mHandler's thread, while the gatt itself stays open here.
     */
    public void OnDisConnect(){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Pieces still waiting for a lost link would hold back every later write.
                pieces_.clear();
                if(ReceiveInfoListener_!= null){
                    Log.d("dev","listener:"+ReceiveInfoListener_.toString());
                    ReceiveInfoListener_.onReceiveData(ServiceAction.ACTION_BLUE_DISCONNECT, 0, null);
                }
            }
        }, 0);
    }


    /**
     * Collects notification text from the first chunk until the 200 ms parse; the Bluetooth
     * callback thread appends to it, and the Timer thread reads and resets it.
     */
    String buff_ = "";
    Timer mTimer =null;
    TimerTask task_ = null;
    /**
     * A chunk arriving while the buffer holds fewer than two characters starts a parse timer
     * before being appended. Example: "{\"t\":[" then "25]}" within 200 ms join into {"t":[25]}
     * and are parsed once.
     */
    public  void data_handler(byte[] data){
        if(buff_.length() <2){
            run_rect_data();
        }
        buff_ +=  new String(data);
    }

    /**
     * Schedules one parse 200 ms later on a new Timer thread. Keys are tested in the order t, cf,
     * alarm, battery, and only the first one present is handled; bad JSON or a wrong value type
     * throws and is swallowed.
     */
    public  void run_rect_data(){
        mTimer = new Timer();
        task_ = new TimerTask() {
            @Override
            public void run() {
                Log.d("dev", buff_);
                try {
                    final JSONObject json = new JSONObject(buff_);
                    if(json.has("t")){
                        // Only checks that t is an array, since a non-array throws and drops the
                        // message; the listener then receives the whole JSON text.
                        json.getJSONArray("t");
                        if(ReceiveInfoListener_!= null){
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because the listener can be replaced between
                                    // posting and running.
                                    if(ReceiveInfoListener_!= null){
                                        Log.d("dev","listener:"+ReceiveInfoListener_.toString());
                                        ReceiveInfoListener_.onReceiveData(ServiceAction.ACTION_TEMPERATURE_CHANGED, 0, json.toString());
                                    }
                                }
                            }, 0);
                        }
                    }else if(json.has("cf")){
                        // "f" and "c" set the shared temperature unit; any other value leaves it
                        // unchanged, yet the listener is still told with flag 1.
                        String ct = json.getString("cf").toString();
                        if(ct.equals("f")){
                            SettingUtility.setTemperatureUnit(SettingUtility.TempUnit.Fahrenheit);
                        }else if (ct.equals("c")){
                            SettingUtility.setTemperatureUnit(SettingUtility.TempUnit.Celcius);
                        }
                        if(ReceiveInfoListener_!= null){
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(ReceiveInfoListener_!= null){
                                        Log.d("dev","listener:"+ReceiveInfoListener_.toString());
                                        ReceiveInfoListener_.onReceiveData(ServiceAction.ACTION_TEMP_UNIT_CHANGEDD, 1, null);
                                    }
                                }
                            }, 0);
                        }

                    }else if(json.has("alarm")){
                         boolean isAlarm = json.getBoolean("alarm");
                         // Only a false value acts, cancelling every alarm on mHandler's thread;
                         // true is ignored here.
                         if(isAlarm == false){


                             mHandler.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     AlarmHandler.cancel_alarm("all");

                                 }
                             }, 0);

                         }
                    }else if(json.has("battery")){
                        final boolean isBattery = json.getBoolean("battery");
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(ReceiveInfoListener_!= null){
                                    Log.d("dev","listener:"+ReceiveInfoListener_.toString());
                                    //battery 标志以 1/0 传出
                                    if(isBattery){
                                        ReceiveInfoListener_.onReceiveData(ServiceAction.ACTION_BATTERY_CHANGED, 1, null);
                                    }else {
                                        ReceiveInfoListener_.onReceiveData(ServiceAction.ACTION_BATTERY_CHANGED, 0, null);
                                    }
                                }
                            }
                        }, 0);

                    }
                }catch (Exception e){

                }finally {
                    // Runs after errors too, so the next notification starts a fresh buffer and
                    // timer.
                    buff_ = "";
                }
            }
        };
        mTimer.schedule(task_, 200);
    }

    /**
     * While gatt.connect() returns true it requests RSSI and reports a disconnect after at least
     * 5000 ms of silence. Example: last data at 10,000 ms and now 15,200 ms gives 5,200, so
     * OnDisConnect runs, and it runs again on each later tick until data resumes.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            if(mBluetoothGatt != null && mBluetoothGatt.connect()){ //连接正常
                mBluetoothGatt.readRemoteRssi();

                //如果最后接收到ble数据已超过5秒，通知连接断开
                long current_time = System.currentTimeMillis();
                if(current_time-last_rect_time>=5000 && last_rect_time!=0){
                    OnDisConnect();
                }
            }
            Log.d("dev","run");
            // Reposting keeps the loop alive whether or not a gatt exists; only onDestroy stops
            // it.
            mHandler.postDelayed(this, TIMER_PERIOD);
        }
    };

    /**
     * Matches by the first four hex digits of each UUID's high 64 bits. Long.toHexString drops
     * leading zeros, so 0000ffe0-0000-1000-8000-00805f9b34fb gives ffe000001000 and matches
     * "ffe0". It needs a gatt whose services are already discovered.
     */
    public void setNotification(String serviceUUID, String characteristicUUID, boolean flag) {
        Log.e("dev", "setNotification");
        List<BluetoothGattService> list = getSupportedGattServices(mCurrentDevice);
        for (BluetoothGattService service : list) {
            String gattServiceUUID = Long.toHexString(service.getUuid().getMostSignificantBits()).substring(0, 4);
            for (BluetoothGattCharacteristic chara : service.getCharacteristics()) {
                String charaUUID = Long.toHexString(chara.getUuid().getMostSignificantBits()).substring(0, 4);
                if (gattServiceUUID.equals(serviceUUID)
                        && characteristicUUID.equals(charaUUID)) {
                    setCharacteristicNotification(chara, flag);
                }
            }
        }
    }
    /**
     * Returns null when no gatt exists, and device is not used; callers iterate the result
     * directly.
     */
    public  List<BluetoothGattService> getSupportedGattServices(BluetoothDevice device){
        List<BluetoothGattService> services = null;
        if (mBluetoothGatt == null) {
            Log.w("dev", "111111111111  services is null ");
        } else {
            services = mBluetoothGatt.getServices();
        }
        return services;
    }
    /**
     * Changes the subscription locally and on the peripheral by writing the client characteristic
     * configuration descriptor; that descriptor write completes asynchronously.
     */
    public void setCharacteristicNotification (BluetoothGattCharacteristic characteristic,boolean flag){
        if (mBluetoothGatt == null) {
            Log.w("dev", "kBluetoothGatt 为没有初始化，所以不能发送使能数据");
        } else{
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            if (flag) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            //读取打开
            mBluetoothGatt.setCharacteristicNotification(characteristic, flag);
            //写入打开
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    // The piece at the head is being written; the rest wait for onCharacteristicWrite.
    final LinkedList<String> pieces_ = new LinkedList<>();
    /**
     * Set by the latest matching writeValue; writeNextPiece always writes to it.
     */
    BluetoothGattCharacteristic writeChara_;

    /**
     * The head piece stays queued until onCharacteristicWrite polls it, which marks a write in
     * flight. If the stack refuses to start the write, the whole queue is dropped so the next
     * writeValue finds it empty and starts sending again.
     */
    private void writeNextPiece() {
        if (mBluetoothGatt != null && !pieces_.isEmpty()) {
            writeChara_.setValue(pieces_.peek());
            if (!mBluetoothGatt.writeCharacteristic(writeChara_)) {
                pieces_.clear();
            }
        }
    }

    /**
     * Matches services and characteristics by the same four-digit prefix as setNotification.
     * Pieces join the shared queue, and sending starts here only when the queue was empty;
     * otherwise the write in flight drains them through onCharacteristicWrite.
     */
    public void writeValue(String serviceUUID, String characteristicUUID, String data){
        List<BluetoothGattService> list = getSupportedGattServices(mCurrentDevice);
        for (BluetoothGattService service : list) {
            String gattServiceUUID = Long.toHexString(service.getUuid().getMostSignificantBits()).substring(0, 4);
            for (BluetoothGattCharacteristic chara : service.getCharacteristics()) {
                String charaUUID = Long.toHexString(chara.getUuid().getMostSignificantBits()).substring(0, 4);
                if (gattServiceUUID.equals(serviceUUID)
                        && characteristicUUID.equals(charaUUID)) {

                    // Sends in chunks of at most 20 characters, the default BLE payload; 45
                    // characters go as 20, 20 and 5, each once the one before is written.
                    boolean idle = pieces_.isEmpty();
                    writeChara_ = chara;
                    int len_ = data.length();
                    int index = 0;
                    while (len_ > 0) {
                        int cut_num = 0;
                        if (len_ > 20) {
                            cut_num = 20;
                        } else if (len_ > 0) {
                            cut_num = len_;
                        } else {
                            break;
                        }
                        String tempData = data.substring(index, (index + cut_num));
                        // Each piece still waits for onCharacteristicWrite before the next one
                        // goes out.
                        chara.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        pieces_.add(tempData);
                        len_ -= cut_num;
                        index += cut_num;
                    }
                    if (idle) {
                        writeNextPiece();
                    }
                }
            }
        }
    }
}
