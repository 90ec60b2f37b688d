/*
 * Shortcuts that look up a string, color, color list or dimension by resource id through the given
 * context's Resources. The context must not be null.
 */
package com.bellarex.thermometer.util;

import android.content.Context;
import android.content.res.ColorStateList;

public class Res {
	
	public static String getString(Context mContext ,int resource){
		return mContext.getResources().getString(resource);
	}
	
	public static int getColor(Context mContext ,int resource){
		return mContext.getResources().getColor(resource);
	}
	
	public static ColorStateList getColorStateList(Context mContext ,int resource){
		return mContext.getResources().getColorStateList(resource);
	}
	
	/**
	 * Returns the dimension already scaled to pixels for the current display metrics.
	 */
	public static float getDimension(Context mContext ,int resource){
		return mContext.getResources().getDimension(resource);
	}
	
}
