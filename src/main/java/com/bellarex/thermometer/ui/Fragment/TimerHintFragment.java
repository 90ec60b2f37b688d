/*
 * A dialog in the plain dialog style that shows the timer hint layout and closes when its rl_hinit
 * view is tapped.
 */
package com.bellarex.thermometer.ui.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.bellarex.GrillNow4.R;

public class TimerHintFragment extends Dialog {
	public TimerHintFragment(Context context) {
		super(context, R.style.dialog);
		setContentView(R.layout.fragment_timerhint);
		getWindow().findViewById(R.id.rl_hinit).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						cancel();
					}
				});
	}
}
