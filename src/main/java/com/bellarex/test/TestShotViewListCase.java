/*
 * Launches TestShotViewListAct and holds the test thread for 2,000,000 ms so the activity stays on
 * screen.
 */
package com.bellarex.test;

import android.os.SystemClock;
import android.test.ActivityInstrumentationTestCase2;

public class TestShotViewListCase extends ActivityInstrumentationTestCase2<TestShotViewListAct> 
{

	public TestShotViewListCase() 
	{
		super(TestShotViewListAct.class);
	}

	public void testMain()
	{
		this.getActivity();
		SystemClock.sleep(2000000);
	}
}
