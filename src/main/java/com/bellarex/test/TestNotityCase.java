/*
 * Launches NotificationAct and then blocks the test thread for 2,000,000 ms, about 33 minutes, so
 * the activity stays open.
 */
package com.bellarex.test;

import android.os.SystemClock;
import android.test.ActivityInstrumentationTestCase2;

import com.bellarex.thermometer.NotificationAct;

public class TestNotityCase extends ActivityInstrumentationTestCase2<NotificationAct> {

	public TestNotityCase() {
		super(NotificationAct.class);
	}
	
	public void testMain(){
		this.getActivity();
		SystemClock.sleep(2000000);
	}

}
