/*
 * Main screen for a single-probe thermometer: it shows the chosen food, the target temperature,
 * the live probe temperature, battery level and signal strength. Three seconds after the view is
 * created, initialize takes the Bluetooth service from the host MainActivity and registers this
 * fragment as a listener. It restores the saved food and target temperature from SettingUtility
 * and enables the buttons. Service callbacks arrive through onReceiveData and are replayed on the
 * main-thread handler. Choosing a food in FoodChoiceActivity or a doneness level in the dialog
 * updates the display and writes the choice back to SettingUtility.
 */
package com.bellarex.thermometer.ui.Fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.bean.Configuration;
import com.bellarex.thermometer.bean.IntentInterface;
import com.bellarex.thermometer.bean.SettingUtility;
import com.bellarex.thermometer.entities.Food;
import com.bellarex.thermometer.service.BluetoothService;
import com.bellarex.thermometer.service.IReceiveInfoListener;
import com.bellarex.thermometer.service.ServiceAction;
import com.bellarex.thermometer.ui.FoodChoiceActivity;
import com.bellarex.thermometer.ui.InitializeBlutoothActivity;
import com.bellarex.thermometer.ui.MainActivity;
import com.bellarex.thermometer.util.LogUtil;
import com.bellarex.thermometer.util.Utils;

public class HomeFragment extends BaseFragment implements OnClickListener, IReceiveInfoListener {
    TextView tvWellDoTemp, tvTemp;
    Button btBattery, btFoodType, btSinal, btFresh;
    /**
     * Bound to the main looper so runnables posted from service callbacks can touch views. It also
     * carries the delayed setup and disconnect updates, and onDestroy clears all of them at once.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Starting food until initialize restores a saved choice or onActivityResult replaces it. The
     * dialog listeners read their stored temperature from this field.
     */
    Food mCurrentFood = Configuration.defaultFoods[0];
    /**
     * Five battery icons ordered from lowest to highest. onReceiveData picks the index from the
     * reported level.
     */
    int[] batteryDrawable = {R.drawable.ic_battery_ah0, R.drawable.ic_battery_ah1, R.drawable.ic_battery_ah2, R.drawable.ic_battery_ah3, R.drawable.ic_battery_ah4};


    /**
     * Request code that onActivityResult checks before it reads the food result.
     */
    final int REQUEST_CHOICE = 1;

    /**
     * Stays null until the delayed initialize runs. Any path that uses it before then would fail,
     * which is why the click listeners are attached only inside initialize.
     */
    private BluetoothService mBluetoothLeService;

    public HomeFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View contentView = inflater.inflate(R.layout.fragment_home, container,
                false);



        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btBattery = (Button) view.findViewById(R.id.bt_battery);
        btFoodType = (Button) view.findViewById(R.id.bt_food_type);
        tvWellDoTemp = (TextView) view.findViewById(R.id.tv_food_welltemp);
        btFresh = (Button) view.findViewById(R.id.bt_fresh);
        btSinal = (Button) view.findViewById(R.id.bt_signal);
        tvTemp = (TextView) view.findViewById(R.id.tv_currenttemp);
        // Setup is deferred by 3 seconds, and clicks are only wired up then. Until it runs,
        // mBluetoothLeService stays null; onDestroy removes a setup that has not run yet.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initialize();
            }
        }, 3000);
    }

    /**
     * Runs only from the delayed runnable. It needs the host activity and the view to still exist,
     * because it casts getActivity() and calls getView().
     */
    private void initialize() {
        // The cast means this fragment only works when hosted by MainActivity.
        mBluetoothLeService = ((MainActivity) getActivity()).mBluetoothService;
        // The listener key is the class hash code, not an instance identity. Every HomeFragment
        // uses the same key, and the same key is passed to unregistListener.
        mBluetoothLeService.registListener(getClass().hashCode(), this);
        btFoodType.setOnClickListener(this);
        btBattery.setOnClickListener(this);
        btFresh.setOnClickListener(this);
        btSinal.setOnClickListener(this);
        getView().findViewById(R.id.rl_food_welltemp).setOnClickListener(this);
        // A non-empty stored JSON string replaces the default food through fastjson. With no
        // stored choice, defaultFoods[0] is kept.
        if (!TextUtils.isEmpty(SettingUtility.getCurrentChoice())) {
            String jsonString = SettingUtility.getCurrentChoice();
            mCurrentFood = JSON.parseObject(jsonString, Food.class);
        }


        // A ResourceId of 0 marks a food without its own icon, so the generic custom icon is shown
        // instead.
        btFoodType.setCompoundDrawablesWithIntrinsicBounds(0, mCurrentFood.ResourceId == 0 ? R.drawable.ic_home_type_custom : mCurrentFood.ResourceId, 0, 0);
        btFoodType.setText(mCurrentFood.Display);
        // The target shown is the stored temperature, unless it equals Food.IllegalTemp (nothing
        // stored yet). In that case the food's WellDone value is shown, formatted for the current
        // unit with a unit suffix from resources.
        tvWellDoTemp.setText(String.format("%d%s",
                Utils.getTempValue(SettingUtility.getTemperatureUnit(), SettingUtility.getCurrentTemperature() == Food.IllegalTemp ? mCurrentFood.WellDone : SettingUtility.getCurrentTemperature()), SettingUtility.getTemperatureUnit() == SettingUtility.TempUnit.Fahrenheit ? getResources().getString(R.string.temp_unit_f) : getResources().getString(R.string.temp_unit_c)));
        // On first use, the WellDone value just displayed and the food are persisted, so later
        // reads of the current temperature no longer return IllegalTemp.
        if (SettingUtility.getCurrentTemperature() == Food.IllegalTemp) {
            SettingUtility.setCurrentTemperature(mCurrentFood.WellDone);
            SettingUtility.setCurrentChoice(JSON.toJSONString(mCurrentFood));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btFoodType) {
            startActivityForResult(new Intent(getActivity(), FoodChoiceActivity.class), REQUEST_CHOICE);
        } else if (v == getView().findViewById(R.id.rl_food_welltemp)) {
            CreateTemperatureDialog(mCurrentFood);
        } else if (v == btFresh) {
            // The service is disconnected and this fragment unregistered before the Bluetooth
            // setup screen is opened and this activity finished. Without this, callbacks would
            // keep arriving at a fragment that is being torn down.
            mBluetoothLeService.disConnect();
            mBluetoothLeService.unregistListener(getClass().hashCode());
            IntentInterface.IntentAll(getActivity(),
                    InitializeBlutoothActivity.class,
                    "com.bellarex.thermometer.ui.home",
                    null,
                    -1);
            getActivity().finish();
        } else if (v == btBattery) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending initialize if the fragment dies within three seconds, and any queued
        // UI updates such as the delayed disconnect reset.
        mHandler.removeCallbacksAndMessages(null);
        // The null check covers destruction before initialize ran, when there is no registration
        // to remove.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.unregistListener(getClass().hashCode());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CHOICE) {
            if (data.hasExtra("data")) {
                mCurrentFood = data.getParcelableExtra("data");
                initializeView(mCurrentFood);
            }
            // This check runs after the "data" branch. If both extras are present, the uuid is
            // compared against the food that was just picked.
            if (data.hasExtra("uuid") && mCurrentFood != null && mCurrentFood.Uid.equalsIgnoreCase(data.getStringExtra("uuid"))) {
                mCurrentFood = Configuration.defaultFoods[0];
                initializeView(mCurrentFood);
            }
        }
    }

    /**
     * Updates the icon and name for any food. The target text and stored settings change only when
     * the food has a WellDone value.
     */
    private void initializeView(Food food) {
        btFoodType.setCompoundDrawablesWithIntrinsicBounds(0, food.ResourceId == 0 ? R.drawable.ic_home_type_custom : food.ResourceId, 0, 0);
        btFoodType.setText(food.Display);
        // A food whose WellDone is IllegalTemp leaves the previous target temperature and stored
        // choice in place.
        if (food.WellDone != Food.IllegalTemp) {
            tvWellDoTemp.setText(String.format("%d%s", Utils.getTempValue(SettingUtility.getTemperatureUnit(), food.WellDone), SettingUtility.getTemperatureUnit() == SettingUtility.TempUnit.Fahrenheit ? getResources().getString(R.string.temp_unit_f) : getResources().getString(R.string.temp_unit_c)));
            SettingUtility.setCurrentTemperature(mCurrentFood.WellDone);
            SettingUtility.setCurrentChoice(JSON.toJSONString(food));
        }
    }

    /**
     * Builds a centered dialog with one row per doneness level. A level equal to Food.IllegalTemp
     * keeps the layout's default text and gets no click listener, so it cannot be chosen.
     */
    private void CreateTemperatureDialog(final Food food) {
        final Dialog mDialog = new Dialog(getActivity(),
                R.style.style_setting_alarm);
        View mView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dialog_targettemp_layout, null);
        TextView textView = (TextView) mView.findViewById(R.id.tv_title);
        textView.setText(getResources().getString(R.string.temp_targettemp));

        // Each enabled row sets the visible target and stores that level's temperature, then
        // closes the dialog. Only the temperature is saved; the stored food choice is left
        // unchanged.
        if (food.Rare != Food.IllegalTemp) {
            Button btnRare = ((Button) mView.findViewById(R.id.bt_rare));
            btnRare.setText(String.format("%d%s", Utils.getTempValue(SettingUtility.getTemperatureUnit(), food.Rare), SettingUtility.getTemperatureUnit() == SettingUtility.TempUnit.Fahrenheit ? getResources().getString(R.string.temp_unit_f) : getResources().getString(R.string.temp_unit_c)));
            mView.findViewById(R.id.rl_rare).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvWellDoTemp.setText(String.format("%d%s",
                            Utils.getTempValue(SettingUtility.getTemperatureUnit(), food.Rare), SettingUtility.getTemperatureUnit() == SettingUtility.TempUnit.Fahrenheit ? getResources().getString(R.string.temp_unit_f) : getResources().getString(R.string.temp_unit_c)));
                    // The value is read from mCurrentFood, which is the same object passed in as
                    // food when the dialog is opened from onClick.
                    SettingUtility.setCurrentTemperature(mCurrentFood.Rare);
                    mDialog.cancel();
                }
            });
        }

        if (food.MedRare != Food.IllegalTemp) {
            Button btnMedRare = ((Button) mView.findViewById(R.id.bt_medrare));
            btnMedRare.setText(String.format("%d%s", Utils.getTempValue(SettingUtility.getTemperatureUnit(), food.MedRare), SettingUtility.getTemperatureUnit() == SettingUtility.TempUnit.Fahrenheit ? getResources().getString(R.string.temp_unit_f) : getResources().getString(R.string.temp_unit_c)));
            mView.findViewById(R.id.rl_medrare).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvWellDoTemp.setText(String.format("%d%s",
                            Utils.getTempValue(SettingUtility.getTemperatureUnit(), food.MedRare), SettingUtility.getTemperatureUnit() == SettingUtility.TempUnit.Fahrenheit ? getResources().getString(R.string.temp_unit_f) : getResources().getString(R.string.temp_unit_c)));
                    SettingUtility.setCurrentTemperature(mCurrentFood.MedRare);
                    mDialog.cancel();
                }
            });
        }

        if (food.Medium != Food.IllegalTemp) {
            ((Button) mView.findViewById(R.id.bt_medinum)).setText(String.format("%d%s", Utils.getTempValue(SettingUtility.getTemperatureUnit(), food.Medium), SettingUtility.getTemperatureUnit() == SettingUtility.TempUnit.Fahrenheit ? getResources().getString(R.string.temp_unit_f) : getResources().getString(R.string.temp_unit_c)));
            mView.findViewById(R.id.rl_medinum).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvWellDoTemp.setText(String.format("%d%s", Utils.getTempValue(SettingUtility.getTemperatureUnit(), food.Medium), SettingUtility.getTemperatureUnit() == SettingUtility.TempUnit.Fahrenheit ? getResources().getString(R.string.temp_unit_f) : getResources().getString(R.string.temp_unit_c)));
                    SettingUtility.setCurrentTemperature(mCurrentFood.Medium);
                    mDialog.cancel();
                }
            });
        }
        if (food.WellDone != Food.IllegalTemp) {
            ((Button) mView.findViewById(R.id.bt_welldone)).setText(String.format("%d%s", Utils.getTempValue(SettingUtility.getTemperatureUnit(), food.WellDone), SettingUtility.getTemperatureUnit() == SettingUtility.TempUnit.Fahrenheit ? getResources().getString(R.string.temp_unit_f) : getResources().getString(R.string.temp_unit_c)));
            mView.findViewById(R.id.rl_welldone).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvWellDoTemp.setText(String.format("%d%s", Utils.getTempValue(SettingUtility.getTemperatureUnit(), food.WellDone), SettingUtility.getTemperatureUnit() == SettingUtility.TempUnit.Fahrenheit ? getResources().getString(R.string.temp_unit_f) : getResources().getString(R.string.temp_unit_c)));
                    SettingUtility.setCurrentTemperature(mCurrentFood.WellDone);
                    mDialog.cancel();
                }
            });
        }
        // The confirm button only closes the dialog; each choice has already been applied when its
        // row was tapped.
        mView.findViewById(R.id.bt_ensure).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.cancel();
                    }

                });

        mDialog.getWindow().setGravity(Gravity.CENTER);
        mDialog.setContentView(mView);
        mDialog.show();
    }

    @Override
    public void onReceiveData(final int tag, final int flag, String message) {
        // Every view update is posted to the main-looper handler so it runs on the UI thread,
        // whichever thread the service calls from.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (tag == ServiceAction.ACTION_BATTERY_CHANGED) {
                    // Levels are bucketed at 90, 70, 50 and 30. For example, a flag of 65 fails
                    // the 90 and 70 checks, passes the 50 check and shows batteryDrawable[2];
                    // anything below 30 shows the empty icon.
                    if (flag >= 90) {
                        btBattery.setBackgroundResource(batteryDrawable[4]);
                    } else if (flag >= 70) {
                        btBattery.setBackgroundResource(batteryDrawable[3]);
                    } else if (flag >= 50) {
                        btBattery.setBackgroundResource(batteryDrawable[2]);
                    } else if (flag >= 30) {
                        btBattery.setBackgroundResource(batteryDrawable[1]);
                    } else {
                        btBattery.setBackgroundResource(batteryDrawable[0]);
                    }
                } else if (tag == ServiceAction.ACTION_TEMPERATURE_CHANGED) {
                    // The flag is treated as Celsius and converted with CelciusToFahrenheit only
                    // when the unit setting is Fahrenheit. The suffix here is a literal F or C,
                    // not a string resource.
                    tvTemp.setText(String.format("%d°%s", SettingUtility.getTemperatureUnit() == SettingUtility.TempUnit.Fahrenheit ? Utils.CelciusToFahrenheit(flag) : flag, SettingUtility.getTemperatureUnit() == SettingUtility.TempUnit.Fahrenheit ? "F" : "C"));
                } else if (tag == ServiceAction.ACTION_SIGNAL_CHANGED) {
                    LogUtil.i("信号值--" + flag);
                    // Only two bars are used. For example, a reading of -85 passes -90 and shows
                    // three bars, while -95 shows two.
                    if (flag >= -90) {
                        btSinal.setBackgroundResource(R.drawable.ic_signal_ah3);
                    } else {
                        btSinal.setBackgroundResource(R.drawable.ic_signal_ah2);
                    }
                } else if (tag == ServiceAction.ACTION_TEMP_UNIT_CHANGEDD) {
                    // Reformats the stored target temperature in the newly selected unit.
                    tvWellDoTemp.setText(String.format("%d%s",
                            Utils.getTempValue(SettingUtility.getTemperatureUnit(), SettingUtility.getCurrentTemperature()
                            ), SettingUtility.getTemperatureUnit() == SettingUtility.TempUnit.Fahrenheit ? getResources().getString(R.string.temp_unit_f) : getResources().getString(R.string.temp_unit_c)));
                } else if (tag == ServiceAction.ACTION_BLUE_DISCONNECT) {
                    // The disconnected state is drawn after a two-second delay, showing the
                    // unconnected signal icon and a reading of 0 °C, converted when the unit is
                    // Fahrenheit. onDestroy cancels it if it is still pending.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btSinal.setBackgroundResource(R.drawable.ic_signal_unah);
                            tvTemp.setText(String.format("%d°%s", SettingUtility.getTemperatureUnit() == SettingUtility.TempUnit.Fahrenheit ? Utils.CelciusToFahrenheit(0) : 0, SettingUtility.getTemperatureUnit() == SettingUtility.TempUnit.Fahrenheit ? "F" : "C"));
                        }
                    }, 2000);

                } else if (tag == ServiceAction.ACTION_BLUE_CONNECTED) {
                    // Connecting shows two bars until the first signal reading arrives.
                    btSinal.setBackgroundResource(R.drawable.ic_signal_ah2);
                }
            }
        });
    }
}
