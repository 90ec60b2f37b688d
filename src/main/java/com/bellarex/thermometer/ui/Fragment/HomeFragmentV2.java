/*
 * Multi-probe main screen. It shows probe rows in a ShotViewList along with signal and battery
 * buttons. In onCreateView, if the app-wide Bluetooth service is connected, it creates four probe
 * rows and registers for service callbacks. Otherwise it creates two placeholder rows and
 * registers nothing. After registration, onReceiveData forwards temperature strings, unit changes
 * and disconnects to the list, and updates the signal and battery icons.
 */
package com.bellarex.thermometer.ui.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.App;
import com.bellarex.thermometer.Tool;
import com.bellarex.thermometer.service.BluetoothService;
import com.bellarex.thermometer.service.IReceiveInfoListener;
import com.bellarex.thermometer.service.ServiceAction;
import com.bellarex.thermometer.ui.InitializeBlutoothActivity;
import com.bellarex.thermometer.ui.view.ShotViewList;
import com.bellarex.thermometer.util.LogUtil;

public class HomeFragmentV2 extends BaseFragment implements OnClickListener, IReceiveInfoListener {
    Button btBattery, btSinal;
    ShotViewList list_;
    Handler mHandler = new Handler(Looper.getMainLooper());

    private BluetoothService mBluetoothLeService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_home_v2, container,
                false);
        // Applies the app's font to the whole inflated view tree before individual views are
        // looked up.
        Tool.changeFonts(contentView, getActivity());
        list_ = (ShotViewList) contentView.findViewById(R.id.shot_list);
        btSinal = (Button) contentView.findViewById(R.id.bt_signal);
        btBattery = (Button) contentView.findViewById(R.id.bt_battery);
        // The refresh button opens the Bluetooth setup screen with the boolean extra "new" set to
        // true and finishes the current activity.
        contentView.findViewById(R.id.bt_fresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), InitializeBlutoothActivity.class);
                intent.putExtra("new",true);
                getActivity().startActivity(intent);
                getActivity().finish();
            }
        });
        // The connection state is checked only once, when the view is created. The listener is
        // registered only on this path, so a fragment created while disconnected receives no
        // callbacks.
        if (App.getInstance().getService().isConnect()) {
            list_.add("P1");
            list_.add("P2");
            list_.add("P3");
            list_.add("P4");
            mBluetoothLeService = App.getInstance().getService();
            mBluetoothLeService.registListener(getClass().hashCode(), this);
        } else {
            // Without a connection, two rows labelled P1 and P2 are added, each with the value 35.
            list_.add("P1", 35);
            list_.add("P2", 35);
        }

        return contentView;
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onReceiveData(final int tag, final int flag, final String message) {
        if (tag == ServiceAction.ACTION_TEMPERATURE_CHANGED) {
            // The whole message string goes to the list for parsing, and the flag is not used for
            // temperature.
            list_.Set(message);
        } else if (tag == ServiceAction.ACTION_TEMP_UNIT_CHANGEDD) {
            list_.change_unit();
        } else if (tag == ServiceAction.ACTION_SIGNAL_CHANGED) {
            btSinal.setVisibility(View.VISIBLE);
            LogUtil.i("信号值--" + flag);
            // Three signal levels are used, split at -60 and -80. For example, -70 shows two bars
            // and -85 shows one.
            if (flag >= -60) {
                btSinal.setBackgroundResource(R.drawable.ic_signal_ah3);
            } else if (flag >= -80)
                btSinal.setBackgroundResource(R.drawable.ic_signal_ah2);
            else btSinal.setBackgroundResource(R.drawable.ic_signal_ah1);
        } else if (tag == ServiceAction.ACTION_BLUE_DISCONNECT) {
            // The signal icon is hidden on disconnect and made visible again by the next signal
            // reading.
            list_.DisConnect();
            btSinal.setVisibility(View.GONE);
        } else if (tag == ServiceAction.ACTION_BATTERY_CHANGED) {
            // The battery state is binary: a flag of 1 shows the full icon, and any other value
            // shows the one-bar icon.
            if (flag == 1) {
                btBattery.setBackgroundResource(R.drawable.ic_battery_ah4);
            } else {
                btBattery.setBackgroundResource(R.drawable.ic_battery_ah1);
            }
        }

    }
}
