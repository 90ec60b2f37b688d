/*
 * Runs several countdown timers, each a GrillTimer with its own TouchCircleView, picked through a
 * numbered radio button. Timers are loaded from TimerImpl in onCreate, kept in mTimers, and stored
 * again on add, reset and pause. A Runnable posts a tick every second; checkTimer advances running
 * timers and posts a finish message that shows the alarm. The radio listener swaps the shown view
 * and syncs the start toggle, whose listener sets the shown timer's running state.
 */
package com.bellarex.thermometer.ui.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.trinea.android.common.util.ArrayUtils;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.Tool;
import com.bellarex.thermometer.bean.SettingUtility;
import com.bellarex.thermometer.bean.impl.TimerImpl;
import com.bellarex.thermometer.entities.GrillTimer;
import com.bellarex.thermometer.ui.AlarmHandler;
import com.bellarex.thermometer.ui.BaseActivity;
import com.bellarex.thermometer.ui.view.TouchCircleView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TimerFragment extends BaseFragment implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {
	TouchCircleView mTouchCircleView;
	RelativeLayout rlContent;
	ToggleButton btStart;
	RadioGroup rgTimers;
	Button buttons_ADD, buttons_Remove, btRest;
	/**
	 * Id of the selected radio button, -1 before any; kept across view rebuilds so initTimer can
	 * select it again.
	 */
	int checkedId = -1;
	LayoutInflater mLayoutInflater;
	Map<String, TouchCircleView> mTouchCircleViews = null;
	TimerImpl timerImpl;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		timerImpl = new TimerImpl(getActivity());
		mTimers.addAll(timerImpl.getTimers());
		mTouchCircleViews = new HashMap<String, TouchCircleView>();
	}

	/**
	 * Timers loaded in onCreate plus those added later; the list that checkTimer counts and
	 * onSaveTimers stores.
	 */
	List<GrillTimer> mTimers = new ArrayList<GrillTimer>();
	GrillTimer mCurrentTimer;
	/**
	 * Bound to the thread that creates the fragment. A message with what 1 is the one-second tick;
	 * what 2 reports a finished timer, with its number in arg1.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				checkTimer();
			} else if (msg.what == 2) {
				// Only the timer on show is reset and its toggle released; obj is the finished timer.
				boolean shown = mTouchCircleView != null && mTouchCircleView.mCurrentTimer == msg.obj;
				if (shown) {
					mTouchCircleView.reset();
				}
				String finishedFormat = getString(R.string.timer_finished);
				AlarmHandler.Show((BaseActivity) getActivity(),
						String.format(finishedFormat, msg.arg1), null,
						String.valueOf(msg.arg1), SettingUtility.getAlarmRingTone());
				if (shown) {
					btStart.setChecked(false);
				}
			}
		};
	};
	private static final String TAG = "TimerFragment";
	/**
	 * Sends a tick and posts itself again one second later, so it repeats until its callbacks are
	 * removed.
	 */
	Runnable TimerRunble = new Runnable() {
		public void run() {
			mHandler.sendEmptyMessage(1);
			mHandler.postDelayed(this, 1000L);
		};
	};

	/**
	 * Adds one second per tick to each running timer whose total is above 0; a timer with total 0
	 * never moves or finishes. Example: total 3, current 2: the tick makes current 3, and since 3
	 * >= 3 the timer becomes Stoped and sends one finish message.
	 */
	private void checkTimer() {
		if (ArrayUtils.isEmpty(mTimers))
			return;
		for (GrillTimer t : mTimers) {
			if (t.total > 0) {
				if (t.state == GrillTimer.Runing) {
					t.current++;
				}
			}
			if (t.state == GrillTimer.Runing) {
				if (t.current > 0 && t.total > 0 && t.current >= t.total) {
					t.state = GrillTimer.Stoped;
					Message msg = mHandler.obtainMessage(2);
					msg.arg1 = t.index;
					msg.obj = t;
					mHandler.sendMessage(msg);
				}
			}
		}
	};

	boolean start = false;
	boolean ishow = false;
	MediaPlayer mMediaPlayer = null;
	Dialog alermDialog = null;

	private void playTimer() throws IllegalArgumentException,
			SecurityException, IllegalStateException, IOException {
		int index = SettingUtility.getAlarmRingTone();
		int id = R.raw.alarm_beep_01;
		if (index == 0) {
			id = R.raw.alarm_beep_01;
		} else if (index == 1) {
			id = R.raw.alarm_beep_02;
		} else if (index == 2) {
			id = R.raw.alarm_beep_03;
		}
		mMediaPlayer = MediaPlayer.create(getActivity(), id);
		// create returns a prepared player, and stopping it puts it in the stopped state, which is
		// why prepare is called again before start.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
		}
		AudioManager audioManager = (AudioManager) getActivity()
				.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			// Plays on the alarm stream and loops until the dialog stops it; nothing plays while
			// that stream's volume is 0.
			mMediaPlayer.setLooping(true);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		}
	}

	/**
	 * Shows a dialog naming timer index as finished, then starts the looping alarm sound; a
	 * failure to play is only logged.
	 */
	public void ShowTimerDialog(int index, boolean cancleable) {

		View view = View.inflate(getActivity(), R.layout.dialog_alarm_layout,
				null);
		((TextView) view.findViewById(R.id.tv_message)).setText(String.format(
				"Timer %d Finished", index));
		alermDialog = new Dialog(getActivity(), R.style.style_setting_alarm);
		alermDialog.setContentView(view);
		alermDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
		alermDialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		view.findViewById(R.id.bt_ensure).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						alermDialog.cancel();
						if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
							mMediaPlayer.stop();
						}
						ishow = false;
					}
				});
		// The back key cancels without the button, so the sound is stopped here as well.
		alermDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				ishow = false;
			}
		});
		alermDialog.setCanceledOnTouchOutside(false);
		alermDialog.show();
		try {
			playTimer();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_timer,
				container, false);
		mLayoutInflater = inflater;
		Tool.changeFonts(contentView, getActivity());
		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		rlContent = (RelativeLayout) view.findViewById(R.id.rl_time_content);
		btStart = (ToggleButton) view.findViewById(R.id.bt_starttimer);
		rgTimers = (RadioGroup) view.findViewById(R.id.rg_timers);
		btRest = (Button) view.findViewById(R.id.bt_resettimer);
		buttons_ADD = (Button) view.findViewById(R.id.bt_addnew_timer);
		buttons_Remove = (Button) view.findViewById(R.id.bt_remove_timer);
		buttons_ADD.setOnClickListener(this);
		buttons_Remove.setOnClickListener(this);
		btRest.setOnClickListener(this);
		// initTimer runs before the two listeners are attached, so the checks it makes on the
		// radio group do not reach onCheckedChanged.
		initTimer();
		rgTimers.setOnCheckedChangeListener(this);
		btStart.setOnCheckedChangeListener(this);
	}

	private void initTimer() {
		// With no stored timers, a placeholder timer is shown. It is not added to mTimers or
		// stored, so it is never counted or saved.
		if (ArrayUtils.isEmpty(mTimers)) {
			GrillTimer timer = new GrillTimer();
			timer.current = 0;
			timer.total = 0;
			timer.state = GrillTimer.Reset;
			timer.Uid = UUID.randomUUID().toString().replace("-", "");
			mTouchCircleView = new TouchCircleView(getActivity());
			mTouchCircleView.init(timer);
			if (rlContent.getChildCount() != 0) {
				rlContent.removeAllViews();
			}
			rlContent.addView(mTouchCircleView);
			mCurrentTimer = timer;
		} else {
			for (int i = 0; i < mTimers.size(); i++) {
				addTimer(i, mTimers.get(i));
			}
			// The first timer is the one shown. Re-checking a remembered checkedId here only marks
			// a button, because the group's listener is attached after initTimer returns.
			mCurrentTimer = mTimers.get(0);
			if (checkedId != -1) {
				rgTimers.check(checkedId);
			}
			if (rlContent.getChildCount() != 0) {
				rlContent.removeAllViews();
			}
			if (mTouchCircleViews.size() != 0) {
				mTouchCircleView = mTouchCircleViews.get(mCurrentTimer.Uid);
			}
			rlContent.addView(mTouchCircleView);
		}

		DisplayMetrics dm = getResources().getDisplayMetrics();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rlContent.getLayoutParams();
		// The circle area is 3.3/5 of the screen width tall: a 1080-pixel-wide screen gives 712
		// pixels.
		params.height = (int) (dm.widthPixels * 3.3f / 5.0f);
		rlContent.setLayoutParams(params);

		// Starts the one-second tick; a view made again replaces the tick that is running, so
		// timers keep counting while the view is gone and never count twice.
		mHandler.removeCallbacks(TimerRunble);
		mHandler.postDelayed(TimerRunble, 1000L);
		mTouchCircleView.init(mCurrentTimer);
		mTouchCircleView.onTimert(true);
	}

	/**
	 * index is the 0-based list position; the timer and its button show index + 1. The button
	 * carries the timer as its tag, which the selection listener reads back.
	 */
	private void addTimer(int index, GrillTimer timer) {
		if (timer != null) {
			timer.index = index + 1;
			RadioButton mRadioButton = (RadioButton) mLayoutInflater.inflate(
					R.layout.itextview_view, null);
			mRadioButton.setText(String.valueOf(index + 1));
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = 5;
			layoutParams.rightMargin = 5;
			mRadioButton.setTag(timer);
			rgTimers.addView(mRadioButton, layoutParams);
			if (checkedId == -1) {
				checkedId = mRadioButton.getId();
			}
			TouchCircleView mCircleView = new TouchCircleView(getActivity());
			mCircleView.init(timer);
			mTouchCircleViews.put(timer.Uid, mCircleView);
			// Selects the newly added button. Once the group's listener is attached, as for the
			// add button, this switches the display to the new timer.
			rgTimers.check(rgTimers.getChildAt(rgTimers.getChildCount() - 1)
					.getId());
		}
	}

	/**
	 * Removes the selected timer from the list, storage and radio group. It then renumbers the
	 * rest and selects the first, or shows an empty circle view when none are left.
	 */
	private void deleteTimer() {
		if (mCurrentTimer == null || rgTimers == null
				|| rgTimers.getChildCount() == 0) {
			return;
		}
		View view = rgTimers.findViewById(checkedId);
		mTimers.remove(mCurrentTimer);
		timerImpl.delete(mCurrentTimer.Uid);
		rgTimers.removeView(view);
		TouchCircleView mTouchCircleView = mTouchCircleViews
				.get(mCurrentTimer.Uid);
		if (mTouchCircleView != null) {
			mTouchCircleView.stop();
			mTouchCircleView.reset();
		}
		mCurrentTimer = null;
		if (rgTimers.getChildCount() > 0) {
			// Renumbers the remaining buttons and their timers 1..n, so finish messages use the
			// new numbers.
			for (int i = 0; i < rgTimers.getChildCount(); i++) {
				RadioButton rb = (RadioButton) rgTimers.getChildAt(i);
				rb.setText(String.valueOf(i + 1));
				((GrillTimer) rb.getTag()).index = i + 1;
			}
		}
		if (rgTimers.getChildCount() > 0) {
			// Selecting the first button runs the group listener, which sets mCurrentTimer and the
			// shown view again.
			rgTimers.check(rgTimers.getChildAt(0).getId());
		} else {
			TouchCircleView emptyCircleView = new TouchCircleView(
					getActivity());
			emptyCircleView.stop();
			if (rlContent.getChildCount() != 0) {
				rlContent.removeAllViews();
			}
			rlContent.addView(emptyCircleView);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Also fires when code calls btStart.setChecked with a changed state, so the shown timer's
		// state follows the toggle; checkTimer counts only timers marked Runing.
		if (isChecked) {
			mTouchCircleView.start();
			mTouchCircleView.mCurrentTimer.state = GrillTimer.Runing;
		} else {
			mTouchCircleView.stop();
			mTouchCircleView.mCurrentTimer.state = GrillTimer.Stoped;
		}

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// No tick or finish message may reach the fragment once it is gone.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Every timer is passed to timerImpl.insert each time the fragment leaves the foreground,
		// so counts advanced by ticks reach storage.
		onSaveTimers();
	}

	private void onSaveTimers() {
		if (ArrayUtils.isEmpty(mTimers))
			return;
		for (GrillTimer t : mTimers) {
			timerImpl.insert(t);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == buttons_ADD) {
			// A new timer starts at 0 of 0 in Reset state, with the UUID minus its dashes as Uid.
			// It is stored at once, and its button number is the new list size.
			GrillTimer timer = new GrillTimer();
			timer.current = 0;
			timer.total = 0;
			timer.state = GrillTimer.Reset;
			timer.Uid = UUID.randomUUID().toString().replace("-", "");
			mTimers.add(timer);
			timerImpl.insert(timer);
			addTimer(mTimers.size() - 1, timer);
		} else if (v == buttons_Remove) {
			deleteTimer();
		} else if (v == btRest) {
			if (mTouchCircleView != null) {
				mTouchCircleView.reset();
				timerImpl.insert(mTouchCircleView.mCurrentTimer);
			}

		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Log.d(TAG, "onCheckedChanged:" + checkedId);
		this.checkedId = checkedId;
		RadioButton button = (RadioButton) rgTimers.findViewById(checkedId);
		// button is null when the selection is cleared with -1, and then nothing changes.
		if (button != null) {
			mCurrentTimer = (GrillTimer) button.getTag();
			if (mTouchCircleView != null) {
				mTouchCircleView.onTimert(true);
			}
			if (rlContent.getChildCount() != 0) {
				rlContent.removeAllViews();
			}
			mTouchCircleView = mTouchCircleViews.get(mCurrentTimer.Uid);
			rlContent.addView(mTouchCircleView);
			mTouchCircleView.init((GrillTimer) button.getTag());
			// Syncs the start toggle with the newly shown timer; setChecked fires the toggle
			// listener only when the checked state changes.
			if (mCurrentTimer.state == GrillTimer.Runing) {
				btStart.setChecked(true);
				mTouchCircleView.onTimert(false);
			} else {
				btStart.setChecked(false);
				mTouchCircleView.onTimert(true);
			}

		}
	}
}
