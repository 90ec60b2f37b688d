/*
 * Settings screen with a toggle for the temperature unit and two buttons that each open a
 * ring-tone picker, one for the temperature alarm and one for the timer alarm. Each choice is
 * written to SettingUtility as soon as it is made. The picker stores a 0-based index and previews
 * the tone through one MediaPlayer field, which play replaces and the dialog's confirm button
 * stops.
 */
package com.bellarex.thermometer.ui.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.Tool;
import com.bellarex.thermometer.bean.SettingUtility;

import java.io.IOException;

public class SettingFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Dialog kinds passed to CreateAlarmDialog; they choose which stored ring tone is read and
	 * written and which title is shown.
	 */
	private int TYPE_TEMPERATUREALARM = 1;
	private int TYPE_TIMERALARM = 2;

	ToggleButton tgUnit;
	Button btTemperaturealarm;
	Button btTimeralarm;
	/**
	 * Preview player shared by every dialog opened from this fragment; null until the first
	 * preview.
	 */
	MediaPlayer mMediaPlayer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_setting,
				container, false);
		Tool.changeFonts(contentView, getActivity());
		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		tgUnit = (ToggleButton) view.findViewById(R.id.bt_temperature_unit);
		btTemperaturealarm = (Button) view
				.findViewById(R.id.bt_temperaturealarm);
		btTimeralarm = (Button) view.findViewById(R.id.bt_timeralarm);
		initialize();
	}

	private void initialize() {
		// The toggle is checked for any unit other than Fahrenheit, and checked means Celsius. Its
		// state is set before the listener is attached, so restoring it does not write the setting
		// back.
		tgUnit.setChecked(SettingUtility.getTemperatureUnit() != SettingUtility.TempUnit.Fahrenheit);
		tgUnit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				SettingUtility.setTemperatureUnit(isChecked ? SettingUtility.TempUnit.Celcius : SettingUtility.TempUnit.Fahrenheit);
			}
		});
		btTemperaturealarm.setOnClickListener(this);
		btTimeralarm.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btTemperaturealarm) {
			setupTemperaturealarm();
		} else if (v == btTimeralarm) {
			setupTimeralarm();
		}
	}

	private void setupTemperaturealarm() {
		CreateAlarmDialog(TYPE_TEMPERATUREALARM);
	}

	private void setupTimeralarm() {
		CreateAlarmDialog(TYPE_TIMERALARM);
	}

	private void CreateAlarmDialog(final int type) {
		// Stored ring tones are 0-based: 0, 1 and 2 map to the first, second and third radio
		// button.
		int index = type == TYPE_TEMPERATUREALARM ? SettingUtility
				.getTemperatureRingTone() : SettingUtility.getAlarmRingTone();
		final Dialog mDialog = new Dialog(getActivity(),
				R.style.style_setting_alarm);
		View mView = LayoutInflater.from(getActivity()).inflate(
				R.layout.setting_alarm_layout, null);
		TextView tv_title = (TextView) mView.findViewById(R.id.tv_title);
		tv_title.setText((type == TYPE_TEMPERATUREALARM ? getResources()
				.getString(R.string.setting_temperaturealarm) : getResources()
				.getString(R.string.setting_timeralarm)));
		// Any other stored value leaves id at -1, and RadioGroup.check(-1) clears the selection,
		// so no button is shown as chosen.
		int id = -1;
		if (index == 0) {
			id = R.id.rb_ringtone1;
		} else if (index == 1) {
			id = R.id.rb_ringtone2;
		} else if (index == 2) {
			id = R.id.rb_ringtone3;
		}
		((RadioGroup) mView.findViewById(R.id.rg_ringtone)).check(id);
		((RadioGroup) mView.findViewById(R.id.rg_ringtone))
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The initial check above is made before this listener is set, so opening
						// the dialog neither plays nor saves. Each branch previews with a 1-based
						// number but saves the 0-based index: the second button calls play(type,
						// 2) and stores 1.
						if (checkedId == R.id.rb_ringtone1) {
							// A failed preview is only logged; the choice is still saved below.
							try {
								play(type, 1);
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							if (type == TYPE_TEMPERATUREALARM) {
								SettingUtility.setTemperatureRingTone(0);
							} else {
								SettingUtility.setAlarmRingTone(0);
							}
						} else if (checkedId == R.id.rb_ringtone2) {
							try {
								play(type, 2);
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							if (type == TYPE_TEMPERATUREALARM) {
								SettingUtility.setTemperatureRingTone(1);
							} else {
								SettingUtility.setAlarmRingTone(1);
							}
						} else if (checkedId == R.id.rb_ringtone3) {
							try {
								play(type, 3);
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							if (type == TYPE_TEMPERATUREALARM) {
								SettingUtility.setTemperatureRingTone(2);
							} else {
								SettingUtility.setAlarmRingTone(2);
							}
						}
					}
				});
		mView.findViewById(R.id.bt_setting_ensure).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Stops any preview still sounding before the dialog closes; the player
						// itself is released only when play makes the next one.
						if (mMediaPlayer != null)
							mMediaPlayer.stop();
						mDialog.cancel();
					}
				});
		Window window = mDialog.getWindow();
		window.setGravity(Gravity.TOP);
		mDialog.setContentView(mView);
		mDialog.show();

	}

	/**
	 * Maps index 1 to the first beep, 2 to the second and any other value to the third.
	 */
	private void play(int type, int index)
			throws IllegalArgumentException, SecurityException,
			IllegalStateException, IOException {
		int id = R.raw.alarm_beep_01;
		if (index == 1) {
			id = R.raw.alarm_beep_01;
		} else if (index == 2) {
			id = R.raw.alarm_beep_02;
		} else {
			id = R.raw.alarm_beep_03;
		}
		// The old player is stopped and released before the field is overwritten, so only one
		// preview sounds at a time.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
		mMediaPlayer = MediaPlayer.create(getActivity(), id);
		AudioManager audioManager = (AudioManager) getActivity()
				.getSystemService(Context.AUDIO_SERVICE);
		// While the alarm stream's volume is 0, the player is created but not started. Looping is
		// off, so a preview plays once.
		if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
			mMediaPlayer.setLooping(false);
			mMediaPlayer.start();
		}
	}
}
