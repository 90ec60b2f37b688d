/*
 * Shows a temperature, or its unit symbol, in the unit chosen in settings; that unit is read once,
 * when the view is built, so a later change shows only in a new view.
 */
package com.bellarex.thermometer.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bellarex.thermometer.bean.SettingUtility;
import com.bellarex.thermometer.util.Utils;

public class UnitTextView extends TextView{
	
	int unit = SettingUtility.TempUnit.Fahrenheit;
	public UnitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		unit = SettingUtility.getTemperatureUnit();
		setUnit();
	}

	public UnitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		unit = SettingUtility.getTemperatureUnit();
		setUnit();
	}

	public UnitTextView(Context context) {
		super(context);
		unit = SettingUtility.getTemperatureUnit();
		setUnit();
	}
	
	
	public void setUnit(){
		setText(unit==SettingUtility.TempUnit.Fahrenheit?"℉":"℃");
	}
	
	/**
	 * 设置温度
	 * @param value
	 */
	public void settTemp(int value){
		// The value is taken as Fahrenheit and converted only when the saved unit is not
		// Fahrenheit.
		setText(String.valueOf((unit!=SettingUtility.TempUnit.Fahrenheit? Utils.FahrenheitToCelcius(value): value)));
	}
	
}
