/*
 * Base for app activities. It records in AppActivityManger which activity classes are between
 * onStart and onStop, and keeps a started flag that AlarmHandler.Show reads to decide whether to
 * post a notification. It also forwards onActivityResult to one optional callback.
 */
package com.bellarex.thermometer.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.bellarex.thermometer.bean.AppActivityManger;

public class BaseActivity extends FragmentActivity{
	
	protected Context mContext;
	boolean isStart;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
	}
	
	public boolean getIsStart(){
		return isStart;
	}
	
	@Override
	protected void onStart() {
		AppActivityManger.addThis(getClass().getName());
		super.onStart();
		
		isStart=true;
		// Coming to the foreground clears any alarm notification; Show posts one only while the
		// activity reports that it is not started.
		AlarmHandler.cancel();
	}
	
	
	@Override
	protected void onStop() {
		AppActivityManger.removeThis(getClass().getName());
		super.onStop();
		
		isStart=false;
	}
	
	@Override
	protected void onPause() {
		super.onPause();

	}
	
	public interface IActivityResult{
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}
	
	/**
	 * Only one callback is kept; calling setActivityResult again replaces the earlier one.
	 */
	IActivityResult IActivityResult_;
	public void setActivityResult(IActivityResult IActivityResult){
		IActivityResult_ = IActivityResult;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(IActivityResult_!=null){
			IActivityResult_.onActivityResult(requestCode, resultCode, data);
		}
	}
 
}
