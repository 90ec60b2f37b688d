package com.bellarex.thermometer.util;

import com.bellarex.thermometer.bean.SettingUtility;
import com.bellarex.thermometer.entities.Food;

/**
 * Temperature conversions. Temperatures are kept in Celsius; the unit setting decides what is
 * shown and typed. The "not set" marker -65535 passes through unchanged.
 */
public class Utils {
    /**
     * Celsius value c as shown in the given unit.
     */
    public static int getTempValue(int unit, int c) {
        // The marker check comes first so IllegalTemp is never turned into a real-looking
        // temperature.
        if (c == Food.IllegalTemp || unit != SettingUtility.TempUnit.Fahrenheit) {
            return c;
        }
        return CelciusToFahrenheit(c);
    }

    /**
     * A value typed in the given unit, back in Celsius.
     */
    public static int setTempValue(int unit, int value) {
        if (value == Food.IllegalTemp || unit != SettingUtility.TempUnit.Fahrenheit) {
            return value;
        }
        return FahrenheitToCelcius(value);
    }

    public static int CelciusToFahrenheit(int c) {
        // Rounded float math: 52 gives 52*9/5+32 = 125.6, shown as 126; -40 stays -40.
        return Math.round(c * 9f / 5f + 32f);
    }

    public static int FahrenheitToCelcius(int f) {
        // 126 gives (126-32)*5/9 = 52.2, stored as 52. Rounding both ways can shift a typed value:
        // 161 gives 71.7, stored 72, shown back as 162.
        return Math.round((f - 32f) * 5f / 9f);
    }
}
