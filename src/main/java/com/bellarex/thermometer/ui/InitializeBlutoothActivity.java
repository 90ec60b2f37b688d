/*
 * Lets the user find and connect a Bluetooth LE thermometer, then switches to MainActivity once
 * temperature data arrives. After a startup delay it registers with BluetoothService and calls
 * setUpBluetooth, which either starts a scan or asks the user to turn Bluetooth on and repeats
 * setup on success. Each scan result that passes a name filter is added by address to mDevices,
 * and the device list is rebuilt; the saved address is connected automatically. conn starts a
 * connection guarded by timeRunnable, and onReceiveData saves the connected address and, on the
 * first temperature change, unregisters, opens MainActivity and finishes.
 */
package com.bellarex.thermometer.ui;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.App;
import com.bellarex.thermometer.Tool;
import com.bellarex.thermometer.bean.IntentInterface;
import com.bellarex.thermometer.service.BluetoothService;
import com.bellarex.thermometer.service.IReceiveInfoListener;
import com.bellarex.thermometer.service.IScanInfoListener;
import com.bellarex.thermometer.service.ServiceAction;
import com.bellarex.thermometer.util.LogUtil;
import com.bellarex.thermometer.util.Res;
import com.bellarex.thermometer.util.Uiutil;

import java.util.ArrayList;
import java.util.List;

public class InitializeBlutoothActivity extends BaseActivity implements View.OnClickListener, IReceiveInfoListener, IScanInfoListener {

    /**
     * Request code for the system enable-Bluetooth screen; onActivityResult matches it to run
     * setUpBluetooth again.
     */
    final int REQUEST_ENABLE_BT = 0x0001;
    Button btScan;
    Button btTest;
    LinearLayout lyDevices;
    Dialog mScanDialog;
    private BluetoothService mBluetoothService;

    /**
     * Keeps mBluetoothService in step with a binding: set from the LocalBinder on connect, cleared
     * on disconnect.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothService = ((BluetoothService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothService = null;
        }
    };
    List<BluetoothDevice> mDevices;
    /**
     * Created during construction on the main thread, so posted work runs there; it moves scan and
     * data callbacks onto the UI and schedules the delayed connection checks.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }

        ;
    };
    SharedPreferences sp_;
    Dialog mDialog = null;
    View selectView = null;
    /**
     * Saved address loaded by setUpBluetooth; while non-null, addDevice compares each listed
     * device against it.
     */
    String addr_;
    BluetoothDevice mDevice = null;
    /**
     * True while the current attempt still has its one reconnect left; conn sets it and
     * timeRunnable clears it.
     */
    boolean reTry = true;
    /**
     * Two-step timeout. conn posts this at 3 s. If no temperature has arrived and reTry is set, it
     * reconnects and reposts itself for 15 s later. On that second run it closes the dialog and,
     * if still not handed off, reports failure and disconnects. Example: connect at 0 s, retry at
     * 3 s, give up at 18 s.
     */
    Runnable timeRunnable = new Runnable() {

        @Override
        public void run() {

            if (!isInitMain && reTry) {
                if (mDevice != null && mBluetoothService != null) {
                    mBluetoothService.connect(mDevice.getAddress());
                }
                mHandler.postDelayed(timeRunnable, 15000);
                reTry = false;
            } else {
                // This branch also runs after a hand-off to MainActivity; then it only closes the
                // dialog and re-enables the view.
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                if (selectView != null) {
                    selectView.setEnabled(true);
                }
                if (!isInitMain) {
                    Uiutil.showMessageText(InitializeBlutoothActivity.this,
                            Res.getString(mContext, R.string.connection_fail));
                    mBluetoothService.disConnect();
                }
            }
        }
    };
    /**
     * Set by the first temperature change; it keeps MainActivity from being opened twice and stops
     * timeRunnable from reporting a failure.
     */
    boolean isInitMain = false;
    boolean isSleep = false;

    /**
     * Returns null when nothing was ever saved, which turns off auto-connect in addDevice.
     */
    public String LoadDevAddr() {
        return sp_.getString("addr", null);

    }

    public void SaveDevAddr(String addr) {
        SharedPreferences.Editor editor = sp_.edit();
        editor.putString("addr", addr);
        // commit writes synchronously; its boolean result is ignored.
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_initialize);
        btScan = (Button) findViewById(R.id.bt_open_bluethooth);
        btTest = (Button) findViewById(R.id.bt_test);
        lyDevices = (LinearLayout) findViewById(R.id.ly_devices);
        lyDevices.removeAllViews();
        btScan.setOnClickListener(this);
        btTest.setOnClickListener(this);
        mDevices = new ArrayList<BluetoothDevice>();
        Tool.changeFonts(this);
        mBluetoothService = App.getInstance().getService();

        // The "info" file holds the last connected address under the key "addr".
        sp_ = getSharedPreferences("info", MODE_WORLD_READABLE);
        if (getIntent().hasExtra("new")) {
            // Replacing the saved address with an empty one means no scanned device matches it, so
            // the user must pick a device by hand.
            SaveDevAddr("");
        }
        // Below API 18 nothing is registered or scanned here; the scan button then shows the
        // unsupported dialog.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //不支持蓝牙
        } else {

            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                //不支持蓝牙
                final Dialog dialog = Uiutil.waitDialog(mContext,
                        Res.getString(mContext, R.string.dialog_tips),
                        Res.getString(mContext, R.string.device_not_supported), false);
                dialog.getWindow().getDecorView().findViewById(R.id.bt_cancel).setVisibility(View.GONE);
                dialog.getWindow().getDecorView().findViewById(R.id.bt_ensure).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();

                    }
                });
                dialog.show();

            } else {
                // Waits 2 s before using the service taken from App; if it is still null then, no
                // listener is registered and no scan starts.
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (mBluetoothService != null) {
                            // When launched with this action, registration waits one more second,
                            // while setUpBluetooth still runs at once.
                            if ("com.bellarex.thermometer.ui.home".equals(getIntent().getAction())) {
                                mHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The listener key is this activity class's hashCode.
                                        // onDestroy and onReceiveData unregister with the same key,
                                        // so they must stay identical.
                                        mBluetoothService.registListener(InitializeBlutoothActivity.class.hashCode(),
                                                InitializeBlutoothActivity.this);
                                    }
                                }, 1000);
                            } else {
                                mBluetoothService.registListener(InitializeBlutoothActivity.class.hashCode(),
                                        InitializeBlutoothActivity.this);
                            }
                            setUpBluetooth();
                        }
                    }
                }, 2000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown errors are printed and ignored so that destruction always completes.
        try {
            if (mBluetoothService != null) {
                mBluetoothService.unregistListener(InitializeBlutoothActivity.class.hashCode());
                mBluetoothService.stopScan();
            }
            // Removing pending runnables stops timeRunnable from touching the dialog or service
            // after the activity is gone.
            mHandler.removeCallbacks(timeRunnable);
            mHandler.removeCallbacks(scanRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * index is the 1-based position shown in the row; a null device adds nothing.
     */
    private void addDevice(int index, BluetoothDevice deviceL) {
        if (deviceL == null) {
            return;
        }
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.device_item_layout, null);
        TextView name = (TextView) view.findViewById(R.id.tv_title);
        TextView indexL = (TextView) view.findViewById(R.id.tv_index);
        indexL.setText(String.valueOf(index));
        name.setTextColor(Res.getColorStateList(mContext, R.color.white));
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Res.getDimension(mContext, R.dimen.default_font_content_size1));
        name.setText(deviceL.getName());
        //更换字体
        Tool.changeFonts(view, this);
        //连接上一次的设备
        if (addr_ != null) {
            String addr = deviceL.getAddress();
            // Addresses are compared without regard to case.
            if (addr.toLowerCase().equals(addr_.toLowerCase())) {
                // mDevice is the device being connected, and timeRunnable uses it for its retry.
                mDevice = deviceL;
                conn(addr_);
                // The list is built again for every scan result; the saved device is connected once.
                addr_ = null;
            }
        }
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDevice = deviceL;
                conn(deviceL.getAddress());
            }
        });
        if (lyDevices != null) {
            lyDevices = (LinearLayout) findViewById(R.id.ly_devices);
        }


        lyDevices.addView(view);
    }

    /**
     * Shows the progress dialog and asks the service to connect; mBluetoothService must be
     * non-null here.
     */
    void conn(String addr) {
        mDialog = Uiutil.waitProgressDialog(this, this.getString(R.string.connecting));
        mDialog.show();
        mBluetoothService.connect(addr);
        // Each attempt starts with its one retry and a single pending check.
        reTry = true;
        mHandler.removeCallbacks(timeRunnable);
        mHandler.postDelayed(timeRunnable, 3000);
    }

    @Override
    public void onClick(View v) {
        // Repeats the API level and BLE feature check from onCreate before starting a new scan.
        if (btScan == v) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
                    && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                setUpBluetooth();
            } else {
                //不支持蓝牙
                final Dialog dialog = Uiutil.waitDialog(mContext,
                        Res.getString(mContext, R.string.dialog_tips),
                        Res.getString(mContext, R.string.device_not_supported), false);
                dialog.getWindow().getDecorView().findViewById(R.id.bt_cancel).setVisibility(View.GONE);
                dialog.getWindow().getDecorView().findViewById(R.id.bt_ensure).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();

                    }
                });
                dialog.show();
            }

        } else if (btTest == v) {
            // Opens MainActivity without a connection and closes this screen.
            IntentInterface.IntentAll(this, MainActivity.class, null, -1);
            finish();
        }
    }

    /**
     * isSleep is set on any event. Temperature handling is posted to mHandler so the screen change
     * runs on the main thread.
     */
    @Override
    public void onReceiveData(int tag, int flag, String data) {
        isSleep = true;
        if (tag == ServiceAction.ACTION_BLUE_CONNECTED) {
            // data is stored as the address for the next auto-connect.
            SaveDevAddr(data);
        }
        if (tag == ServiceAction.ACTION_TEMPERATURE_CHANGED) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    if (!isInitMain) {
                        isInitMain = true;

                        if (mBluetoothService != null) {
                            // Unregistering before finishing means later temperature events no
                            // longer reach this activity.
                            mBluetoothService.unregistListener(InitializeBlutoothActivity.class.hashCode());
                        }
                        IntentInterface.IntentAll(InitializeBlutoothActivity.this, MainActivity.class, null, -1);

                        if (selectView != null) {
                            selectView.setEnabled(true);
                        }
                        finish();
                    }
                }
            });
        }
    }

    private void setUpBluetooth() {
        addr_ = LoadDevAddr();
        mBluetoothService.setUpBluetooth(new IReceiveInfoListener() {

            @Override
            public void onReceiveData(int tag, int flag, String data) {
                // Boolean.valueOf returns true only for "true" (any case); any other value,
                // including null, leads to the enable request.
                if (Boolean.valueOf(data)) {
                    //蓝牙已经打开 开启发现设备的功能
                    if (mBluetoothService.scanDevice(InitializeBlutoothActivity.this)) {
                        lyDevices.removeAllViews();
                        mDevices.clear();
                    }
                } else {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Setup is retried only if the user accepted the enable request; a refusal leaves the
        // screen idle.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_ENABLE_BT) {
            setUpBluetooth();
        }
    }

    /**
     * Stops the scan and re-enables the scan button; onDestroy removes it if pending.
     */
    Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            btScan.setEnabled(true);
            if (mBluetoothService != null) {
                mBluetoothService.stopScan();
            }
            btScan.setEnabled(true);
        }
    };

    @Override
    public void onScan(final BluetoothDevice device) {
        // Runs on the main thread because it changes views.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                LogUtil.w(String.format("扫描到设备:%s-%s", device.getName(),
                        device.getAddress()));
                lyDevices.setVisibility(View.VISIBLE);
                    // Devices with a null or empty name, or a name lacking every listed substring,
                    // are ignored.
                    if (TextUtils.isEmpty(device.getName())
                            || !(device.getName().contains("Grill")
                            || device.getName().contains("Mieo")
                            || device.getName().contains("mieo"))) {
                        //模糊匹配设备
                        return;
                    }

                    if (mBluetoothService != null) {

                        lyDevices.removeAllViews();
                        int i = 0;
                        // Linear search by address; i ends equal to the size when no match is
                        // found. Example: with two stored devices and a new address, i becomes 2,
                        // the device is added, and rows 1 to 3 are drawn.
                        for (i = 0; i < mDevices.size(); i++) {
                            if (mDevices.get(i).getAddress().equals(device.getAddress())) {
                                break;
                            }
                        }
                        if (i == mDevices.size()) {
                            mDevices.add(device);
                        }
                        for (i = 0; i < mDevices.size(); i++) {
                            // Every row is rebuilt on each result, but addr_ is cleared after its
                            // first match, so the saved device is auto-connected only once.
                            addDevice(i + 1, mDevices.get(i));
                        }
                        btScan.setEnabled(true);
                    }
            }
        });
    }
}
