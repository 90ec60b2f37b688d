/*
 * Stacks one row per probe vertically, each holding a ShotView, plus a placeholder message shown
 * when no row is visible. Set parses a JSON reading update, gives each row the value keyed by its
 * lowercased name, shows matched rows and hides the rest. After each update every visible row
 * except the last shows a separator line. DisConnect replaces all rows with a connection-broken
 * message until the next Set.
 */
package com.bellarex.thermometer.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.Tool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShotViewList extends LinearLayout {

	Activity act_;
	/**
	 * Placeholder message shown whenever no probe row is visible.
	 */
	View view_null_;
	/**
	 * Rows in the order they were added; each contains a ShotView with id ct_shot_list_view.
	 */
	List<View> view_list_;

	public ShotViewList(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor nothing is inflated.
		if (isInEditMode())
			return;
		view_list_ = new ArrayList<View>();
		act_ = (Activity) context;
		view_null_ = act_.getLayoutInflater().inflate(
				R.layout.shot_view_null, null);
		Tool.changeFonts(view_null_, act_);
		addView(view_null_, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * 切换华氏和摄氏度
	 */
	public void change_unit() {
		for (View view : view_list_) {
			ShotView shot_view = (ShotView) view
					.findViewById(R.id.ct_shot_list_view);
			shot_view.change_unit();
		}
	}

	/**
	 * Adds a hidden row with reading 0; it appears once Set finds its name, and the placeholder is
	 * left as it is.
	 */
	public void add(String name) {
		View view = act_.getLayoutInflater().inflate(R.layout.shot_view_list,
				null);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 1.0f));
		ShotView shot_view = (ShotView) view
				.findViewById(R.id.ct_shot_list_view);
		view.setVisibility(View.GONE);
		view_list_.add(view);
		shot_view.setName(name);
		shot_view.setValue(0);
	}

	/**
	 * Adds a visible row with the given reading and hides the placeholder.
	 */
	public void add(String name, int c) {
		View view = act_.getLayoutInflater().inflate(R.layout.shot_view_list,
				null);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 1.0f));
		ShotView shot_view = (ShotView) view
				.findViewById(R.id.ct_shot_list_view);
		view_list_.add(view);
		shot_view.setName(name);
		shot_view.setValue(c);
		view_null_.setVisibility(View.GONE);

		// Show every separator line, then hide the one of the last visible view
		for (int i = 0; i < view_list_.size(); i++) {
			View v = view_list_.get(i);
			v.findViewById(R.id.ct_shot_list_line).setVisibility(View.VISIBLE);
		}

		// Walks back from the end to the last visible row, whose separator is hidden.
		for (int i = view_list_.size(); i > 0; i--) {
			View v = view_list_.get(i - 1);
			if (v.getVisibility() == View.VISIBLE) {
				v.findViewById(R.id.ct_shot_list_line).setVisibility(View.GONE);
				break;
			}
		}
	}

	public int getShowCount() {
		int count = 0;
		for (int i = 0; i < view_list_.size(); i++) {
			View v = view_list_.get(i);
			if (v.getVisibility() == View.VISIBLE) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Shows the connection-broken message and hides every row; a later Set can show rows again.
	 */
	public void DisConnect() {

		view_null_.setVisibility(View.VISIBLE);
		((TextView) view_null_.findViewById(R.id.text_mess))
				.setText(R.string.connection_broken);
		for (View view : view_list_) {
			view.setVisibility(View.GONE);
		}

	}

	/**
	 * Expects {"t":[{...},...]}; each row takes the first object holding its lowercased name, so
	 * {"t":[{"p1":70}]} sets the row named P1 to 70.
	 */
	public void Set(String json) {
		try {
			JSONObject jsonTemp = new JSONObject(json);
			JSONArray jsonArray = jsonTemp.getJSONArray("t");
			for (View view : view_list_) {
				ShotView shot_view = (ShotView) view
						.findViewById(R.id.ct_shot_list_view);
				int i;
				for (i = 0; i < jsonArray.length(); i++) {
					JSONObject t = jsonArray.getJSONObject(i);
					if (t.has(shot_view.getName().toLowerCase())) {
						int c = t.getInt(shot_view.getName().toLowerCase());
						shot_view.setValue(c);
						view.setVisibility(View.VISIBLE);
						view.findViewById(R.id.ct_shot_list_line).setVisibility(
								View.VISIBLE);
						break;
					}
				}
				// i reaches the array length only when no object had this row's key.
				if (i == jsonArray.length()) {
					view.setVisibility(View.GONE);
				}
			}

			for (int i = view_list_.size(); i > 0; i--) {
				View v = view_list_.get(i - 1);
				if (v.getVisibility() == View.VISIBLE) {
					v.findViewById(R.id.ct_shot_list_line).setVisibility(
							View.GONE);
					break;
				}
			}

			if (getShowCount() == 0) {
				view_null_.setVisibility(View.VISIBLE);
				((TextView) view_null_.findViewById(R.id.text_mess))
						.setText(R.string.insert_probes);
			} else {
				view_null_.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			// Any parse or lookup error is logged, and rows updated before it keep their new
			// state.
			Log.e("ShotViewList", "Set." + e.getMessage());
		}
	}

}
