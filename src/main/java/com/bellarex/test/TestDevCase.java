/*
 * Launches NotificationAct, uses it as the context for TestDev, sets up Bluetooth and starts a
 * scan, then sleeps so scanning and connecting can proceed.
 */
package com.bellarex.test;

import android.os.SystemClock;
import android.test.ActivityInstrumentationTestCase2;

import com.bellarex.thermometer.NotificationAct;

public class TestDevCase extends ActivityInstrumentationTestCase2<NotificationAct> {

	public TestDevCase() {
		super(NotificationAct.class);
	}
	
	public void testMain(){
		
		NotificationAct act=this.getActivity();
		TestDev dev=new TestDev(act);
		dev.setUpBluetooth();
		dev.scanDevice(null);	
		SystemClock.sleep(2000000);
	}

}
