package com.bellarex.test;

import android.os.Bundle;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.ui.BaseActivity;
import com.bellarex.thermometer.ui.view.ShotViewList;

/**
 * Hosts a ShotViewList from the test layout, with two probes, for visual checks.
 */
public class TestShotViewListAct extends BaseActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_shot_view_list);
        
        // HarnessTest expects exactly these two probes shown, with 35 rendered as "35°C" in the
        // default unit.
        ShotViewList list = (ShotViewList)findViewById(R.id.test_shot_view_list);
        list.add("P1", 35);
        list.add("P2", 35);
	}
	
}
