/*
 * Wraps SettingHelper so that preferences are read and written through the App instance as
 * context, with each setting's key and default fixed in one place. Unit defaults to Celsius (2),
 * the current temperature to Food.IllegalTemp, the food choice to an empty string, both ring tones
 * to 0 and the timer hint to false. Each getter and setter pair must use the same key string.
 */
package com.bellarex.thermometer.bean;

import android.content.Context;

import com.bellarex.thermometer.App;
import com.bellarex.thermometer.entities.Food;

public class SettingUtility {
    @SuppressWarnings("unused")
    private static final String TAG = "SettingHelper.java";

    /**
     * Stored as a plain int under "Unit"; the setter does not reject values other than 1 or 2.
     */
    public interface TempUnit {
        int Fahrenheit = 1;
        int Celcius = 2;
    }

    private static Context getContext() {
        return App.getInstance();
    }

    private SettingUtility( ) {
    }

    public static void setTemperatureUnit(int value) {
        SettingHelper.setEditor(getContext(), "Unit", value);
    }

    public static void setCurrentTemperature(int value) {
        SettingHelper.setEditor(getContext(), "Temp", value);
    }

    public static void setCurrentChoice(String value) {
        SettingHelper.setEditor(getContext(), "food", value);
    }

    public static int getTemperatureUnit() {
        return SettingHelper.getSharedPreferences(getContext(), "Unit", TempUnit.Celcius);
    }

    public static String getCurrentChoice() {
        return SettingHelper.getSharedPreferences(getContext(), "food", "");
    }

    /**
     * Returns Food.IllegalTemp when nothing has been saved, so callers can tell that no
     * temperature is stored.
     */
    public static int getCurrentTemperature() {
        return SettingHelper.getSharedPreferences(getContext(), "Temp",
                Food.IllegalTemp);
    }

    /**
     * Returns true whatever SettingHelper.cleanAll does.
     */
    public static boolean cleanAll() {
        SettingHelper.cleanAll(getContext());
        return true;
    }

    public static int getTemperatureRingTone() {
        return SettingHelper.getSharedPreferences(getContext(),
                "TemperatureRingTone", 0);
    }

    public static int getAlarmRingTone() {
        return SettingHelper.getSharedPreferences(getContext(), "AlarmRingTone",
                0);
    }

    public static void setTemperatureRingTone(int value) {
        SettingHelper.setEditor(getContext(), "TemperatureRingTone",
                value);
    }

    public static void setAlarmRingTone(int value) {
        SettingHelper.setEditor(getContext(), "AlarmRingTone", value);
    }

    /**
     * Stored under the key "TimerHinit", which the getter below must match.
     */
    public static void setTimerHinit(boolean isFirst) {
        SettingHelper.setEditor(getContext(), "TimerHinit", isFirst);
    }

    public static boolean getTimerHinit() {
        return SettingHelper.getSharedPreferences(getContext(), "TimerHinit", false);
    }

}
