/*
 * Shows the test_shot_view layout and gives its ShotView the fixed name "TestName", so the view
 * can be seen on its own.
 */
package com.bellarex.test;

import android.os.Bundle;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.ui.BaseActivity;
import com.bellarex.thermometer.ui.view.ShotView;

public class TestShotViewAct extends BaseActivity
{

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_shot_view);
        
        ShotView sv = (ShotView)findViewById(R.id.test_shot_view);
        sv.setName("TestName");
	}
	
}
