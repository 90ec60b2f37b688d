/*
 * Keeps a process-wide static list of string keys without duplicates; adding a key already present
 * or removing a missing one does nothing, and the count is the list size.
 */
package com.bellarex.thermometer.bean;

import cn.trinea.android.common.util.ArrayUtils;

import java.util.LinkedList;

public class AppActivityManger {

	private static LinkedList<String> list = new LinkedList<String>();

	private AppActivityManger(){
		
	}

	public static void addThis(String key) {
		if (!list.contains(key)) {
			list.add(key);
		}
	}

    public static void removeThis(String key){
        if (list.contains(key)) {
            list.remove(key);
        }
    }
	
	public static int getActivityCount() {
		return ArrayUtils.isEmpty(list) ? 0 : list.size();
	}
	
}
