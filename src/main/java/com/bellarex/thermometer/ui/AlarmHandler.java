/*
 * Shows alarm dialogs that play a looping alarm sound and tracks each open alarm in a static list
 * keyed by a flag string, so alarms can be closed by flag or all together. Show opens the dialog,
 * posts a status-bar notification when the activity is not started, and writes an optional message
 * to the Bluetooth service. Dismissing a dialog runs cancel(flag), which cancels the dialog, stops
 * and releases its player, and drops the entry. notity and the no-argument cancel share
 * notification id 1, so at most one alarm notification is shown at a time.
 */
package com.bellarex.thermometer.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.App;
import com.bellarex.thermometer.service.BluetoothService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlarmHandler {

	/**
	 * Timer dialog.
	 */
	 public static void ShowTimerDialog(Activity act, String tit, final String flag, int ringTone) {
		 
		 View contentView = View.inflate(act, R.layout.dialog_alarm_layout, null);
		 TextView tv_message = (TextView)contentView.findViewById(R.id.tv_message);
		 tv_message.setText(tit);
		 
		 final Dialog alarmDialog = new Dialog(act, R.style.style_setting_alarm);
		 alarmDialog.setContentView(contentView);
		 
		 // The player may come back null when preparing or starting failed, so every later use
		 // checks for null first.
		 MediaPlayer mMediaPlayer = playTimer(act, ringTone);
		 
		 info alarmInfo=new info();
		 alarmInfo.flag=flag;
		 alarmInfo.alermDialog=alarmDialog;
		 alarmInfo.mMediaPlayer=mMediaPlayer;
		 // The entry is registered before the dialog is shown so that cancel(flag) can find it.
		 // Several alarms may share one flag, and a single cancel closes all of them.
		 list_.add(alarmInfo);

		 
		 /* On ensure button. */
		 contentView.findViewById(R.id.bt_ensure).setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View view) {
				 cancel(flag);
			 }
		 });
		 
		 // The ensure button also cancels the dialog, so this runs for both the button and the
		 // back key: the alarm ends as with the button, and the device is told while the service
		 // reports a connection.
		 alarmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			 @Override
			 public void onCancel(DialogInterface dialog) {
				cancel(flag);
				BluetoothService mBluetoothService = App.getInstance().getService();
				if (((mBluetoothService != null) && (mBluetoothService.isConnect()))) {
					mBluetoothService.writeValue("ffe5", "ffe9", "{\"alarm\": false}");
				}
			 }
		 });
		 
		 // Only the button or the back key can close the dialog, so a stray tap outside it cannot
		 // silence the alarm.
		 alarmDialog.setCanceledOnTouchOutside(false);
		 alarmDialog.show();
	}

	 
	 /**
	  * Closes every alarm whose flag equals the given one, or every alarm when flag is "all". flag
	  * must not be null, because equals is called on it. After the "all" branch clears the list,
	  * the loop below has nothing left to visit.
	  */
	 public static void cancel(String flag){
		 if(flag.equals("all")){
			 for(info alarmInfo:list_){
				 alarmInfo.alermDialog.cancel();
				 if (alarmInfo.mMediaPlayer != null) {
					 if(alarmInfo.mMediaPlayer.isPlaying()){
						 alarmInfo.mMediaPlayer.stop();
					 }
					 alarmInfo.mMediaPlayer.release();
				 }
			 }
			 list_.clear();
		 }
		 
		 Iterator<info> iterator = list_.iterator();
		 while(iterator.hasNext()){
			 info alarmInfo = iterator.next();
			 // Iterator.remove is used because removing from list_ inside a for-each loop would
			 // throw ConcurrentModificationException.
			 if(alarmInfo.flag.equals(flag)){
				 alarmInfo.alermDialog.cancel();
				 if (alarmInfo.mMediaPlayer != null) {
					 if(alarmInfo.mMediaPlayer.isPlaying()){
						 alarmInfo.mMediaPlayer.stop();
					 }
					 alarmInfo.mMediaPlayer.release();
				 }
				 iterator.remove();
			 }
		 }
	 }
	 
	 /**
	  * Entries stay here, holding their dialog and player, until a cancel call with a matching
	  * flag removes them.
	  */
	 static List<info> list_ = new ArrayList<info>();
	 public static class info{
		 public String flag;
		 public Dialog alermDialog;
		 /**
		  * Null when playback could not be set up.
		  */
		 MediaPlayer mMediaPlayer;
	 }
	 
	 
	 /**
	     * play time.
	     */
	    private static MediaPlayer playTimer(Activity act, int alarmId) {
	    	
	    	// Any alarmId other than 0, 1 or 2 falls back to the first sound; for example, 5 plays
	    	// alarm_beep_01.
	    	int tempRes = R.raw.alarm_beep_01;
	    	if (alarmId == 0) {
	    		tempRes = R.raw.alarm_beep_01;
	    	} else if (alarmId == 1) {
	    		tempRes = R.raw.alarm_beep_02;
	    	} else if(alarmId == 2){
	    		tempRes = R.raw.alarm_beep_03;
	    	}
	    	MediaPlayer mMediaPlayer = MediaPlayer.create(act, tempRes);
	        
	        if (mMediaPlayer != null) {
	            // create returns a prepared player. Stopping it lets the stream type set below
	            // take effect when prepare() is called again.
	            mMediaPlayer.stop();
	        }

	        AudioManager audioManager = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
	        // If the alarm stream volume is zero, the stopped player is returned without playing,
	        // so the dialog appears silently.
	        if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) == 0)  {

	        } else {
	        	mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
	        	mMediaPlayer.setLooping(true);
	            try {
	            	mMediaPlayer.prepare();
	            	mMediaPlayer.start();
	            } catch (Exception exception) {
	            	// A failed prepare or start yields null, which cancel then skips.
	            	mMediaPlayer = null;
	            }
	        }
	        return mMediaPlayer;
	    }
	    
	    
	    /**
	     * The notification is posted only while act reports that it is not started. dev_mess is
	     * written to the device whenever the service exists, without the connection check that the
	     * dialog's cancel path uses.
	     */
	    public static void Show(BaseActivity act, String tit, String dev_mess, String flag, int ringTone){
			ShowTimerDialog(act, tit, flag, ringTone);
			if(!act.getIsStart()){
				notity(act, tit);
			}
			
			BluetoothService mBluetoothService = App.getInstance().getService();
			if ((mBluetoothService != null) && (dev_mess!=null)) {
				mBluetoothService.writeValue("ffe5", "ffe9", dev_mess);
			}
			
		}
		
		
		/**
		 * Closes the alarms that carry this flag and also removes the status-bar notification.
		 */
		public static void cancel_alarm(String flag){
			cancel(flag);
			cancel();
		}
	    
		public static void cancel(){
			NotificationManager mn = (NotificationManager)App.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// Id 1 matches the id that notity posts under.
			mn.cancel(1);
		}
	    
		public static void notity(Activity act, String tit){ 
			NotificationManager mn = (NotificationManager)act.getSystemService(Context.NOTIFICATION_SERVICE); 
			
			// Uses the old Notification constructor and setLatestEventInfo; tapping the
			// notification opens MainActivity.
			Notification notification = new Notification(
					R.drawable.ic_launcher,
					tit,
					System.currentTimeMillis());
	            
			Intent notificationIntent = new Intent(act, MainActivity.class); 
			PendingIntent pt = PendingIntent.getActivity(act, 0, notificationIntent,0); 
			notification.setLatestEventInfo(act, tit, "", pt); 
			
			// Reusing id 1 replaces any earlier alarm notification instead of stacking a new one.
			mn.notify(1, notification); 
		}
}
