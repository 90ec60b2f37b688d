/*
 * Shows the notification layout, where toggling the checkbox stops any alarm sound that is
 * playing. playTimer chooses one of three raw alarm tones from the saved setting and loops it on
 * the alarm stream unless the alarm volume is zero. The static notity and cancel helpers post and
 * remove a status-bar notification that opens MainActivity.
 */
package com.bellarex.thermometer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.bean.SettingUtility;
import com.bellarex.thermometer.ui.MainActivity;

import java.io.IOException;

public class NotificationAct extends Activity {
	
	MediaPlayer mMediaPlayer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_notity);

		CheckBox checkBox =(CheckBox)this.findViewById(R.id.not_checkBox1);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (mMediaPlayer != null && mMediaPlayer.isPlaying())
				{
					mMediaPlayer.stop();
				}
			}
		});
	}

	/**
	 * Setting values 0, 1 and 2 select tones 01, 02 and 03; any other value keeps the default, so
	 * a setting of 5 plays alarm_beep_01.
	 */
	private void playTimer() throws IllegalArgumentException, SecurityException, IllegalStateException, IOException
	{
		int i = SettingUtility.getAlarmRingTone();
		int ring = R.raw.alarm_beep_01;
		if (i == 0)
		{
			ring = R.raw.alarm_beep_01;
		}
		else if (i == 1)
		{
			ring = R.raw.alarm_beep_02;
		}
		else if (i == 2)
		{
			ring = R.raw.alarm_beep_03;
		}
		
		// MediaPlayer.create returns an already prepared player. Stopping it puts it in the
		// stopped state, which is why prepare must be called again before start below.
		mMediaPlayer = MediaPlayer.create(this, ring);
		if (mMediaPlayer != null)
		{
			mMediaPlayer.stop();
		}

		AudioManager audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
		
		// A muted alarm stream returns early, leaving the player stopped and silent.
		if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) == 0)
			return;
		
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);       

  		mMediaPlayer.setLooping(true);

  		mMediaPlayer.prepare();
  		mMediaPlayer.start();
	}
	
	/**
	 * Removes the notification with id 1, the same id notity posts under, so it clears that
	 * notification.
	 */
	public static void cancel(Activity act)
	{
		NotificationManager mNotifyManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyManager.cancel(1);
	}
	
	public static void notity(Activity act){
		NotificationManager mNotifyManager = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE); 
		
		Notification notify=new Notification(com.bellarex.GrillNow4.R.drawable.ic_launcher, "通知测试",System.currentTimeMillis());
		Intent myIntent = new Intent(act,MainActivity.class);
		// Request code 0 and flags 0. Tapping the notification starts MainActivity, and posting
		// again under id 1 replaces the earlier notification.
		PendingIntent appIntent=PendingIntent.getActivity(act, 0, myIntent, 0);
		notify.setLatestEventInfo(act, "温度", "通知信息内容", appIntent);
		mNotifyManager.notify(1, notify);
	}
}
