/*
 * Shows one probe's live temperature next to a target food and doneness, and raises an alarm when
 * the reading reaches the target. setValue keeps the raw reading in the button's tag, formats it
 * in the current unit and checks it against mCurrentFood; change_unit later reformats from that
 * tag. Tapping the reading opens a popup whose food button starts FoodChoiceActivity and registers
 * this view for its result, and whose doneness row opens a dialog that sets the food's current
 * level. Both paths end in init_food, which refreshes the food labels.
 */
package com.bellarex.thermometer.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.App;
import com.bellarex.thermometer.Tool;
import com.bellarex.thermometer.bean.Configuration;
import com.bellarex.thermometer.bean.SettingUtility;
import com.bellarex.thermometer.bean.impl.FoodImpl;
import com.bellarex.thermometer.entities.Food;
import com.bellarex.thermometer.ui.AlarmHandler;
import com.bellarex.thermometer.ui.BaseActivity;
import com.bellarex.thermometer.ui.FoodChoiceActivity;
import com.bellarex.thermometer.util.Utils;

public class ShotView extends LinearLayout implements BaseActivity.IActivityResult {

	/**
	 * True while the popup is open and for 200 ms after it closes; init_dlg does nothing while it
	 * is set.
	 */
	boolean iPopShow = false;
	PopupWindow Pop_;
	BaseActivity act_;
	String name_;
	TextView but_c_;
	View view_;
	/**
	 * Set once an alarm is raised for this probe so later readings at or above the target do not
	 * raise it again; cleared only when the reading drops more than 1 below the target.
	 */
	boolean isShowAlarm = false;
	/**
	 * Request code passed to startActivityForResult and checked again in onActivityResult.
	 */
	final int REQUEST_CHOICE = 1;
	Handler mHandler = new Handler() {
	};

	public ShotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		// Only this constructor creates mFoodImpl, which onActivityResult uses to look up the
		// chosen food by Uid.
		mFoodImpl = new FoodImpl(context);
	}

	public ShotView(Context context) {
		super(context);
		init(context);
	}

	public void change_unit() {
		// A null tag means setValue has not run yet, so there is no reading to reformat.
		if (but_c_.getTag() != null) {
			// The tag holds the raw reading as an Integer stored by setValue, read back through
			// its string form.
			int c = Integer.parseInt(but_c_.getTag().toString());
			but_c_.setText(String.format("%d%s",
					Utils.getTempValue(SettingUtility.getTemperatureUnit(), c),
					SettingUtility.getTemperatureUnit() == SettingUtility.TempUnit.Fahrenheit ? App
							.getInstance().getResources()
							.getString(R.string.temp_unit_f)
							: App.getInstance()
									.getString(R.string.temp_unit_c)));
			((TextView) view_.findViewById(R.id.shot_view_c)).setText(mCurrentFood.getCurValue());
		}

	}

	public void setValue(int v) {
		// The raw value is kept in the tag so change_unit can reformat it after a unit switch
		// without waiting for a new reading.
		but_c_.setTag(v);
		but_c_.setText(String.format("%d%s",
				Utils.getTempValue(SettingUtility.getTemperatureUnit(), v),
				SettingUtility.getTemperatureUnit() == SettingUtility.TempUnit.Fahrenheit ? App
						.getInstance().getResources()
						.getString(R.string.temp_unit_f)
						: App.getInstance().getString(R.string.temp_unit_c)));
		int cur_value = mCurrentFood.getCurValueInt();
		// The reading is compared with the target only when the target is at least -2000.
		if (cur_value >= -2000) {
			// Hysteresis example with cur_value 63: a reading of 63 shows the alarm once, 62
			// leaves the flag set, and 61 (below 62) clears it and cancels the alarm, so the next
			// climb to 63 alarms again.
			if (v >= cur_value) {
				if (!isShowAlarm) {
					isShowAlarm = true;
					// The payload carries the probe name in lower case, the same form
					// ShotViewList.Set uses as its reading key.
					AlarmHandler.Show(
							act_,
							String.format(
									getContext().getString(
											R.string.Px_is_ready), name_),
							"{\"alarm\": \"" + name_.toLowerCase() + "\"}",
							name_,
							SettingUtility.getTemperatureRingTone());
				}
			} else {
				if (v < cur_value -1) {
					isShowAlarm = false;
					AlarmHandler.cancel_alarm(name_);
				}
			}
		}
	}

	public void init(Context context) {
		// The context must be a BaseActivity or the cast throws; act_ later starts
		// FoodChoiceActivity and forwards its result here.
		act_ = (BaseActivity) context;
		// With this view as root, the layout's content is attached to this view and the returned
		// view_ is this same view.
		view_ = act_.getLayoutInflater().inflate(R.layout.shot_view, this);
		Tool.changeFonts(view_, act_);
		but_c_ = (TextView) view_.findViewById(R.id.show_view_dev_c);
		but_c_.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				init_dlg();
			}
		});
	}

	public void set_dlg(View view) {
		((TextView) view.findViewById(R.id.tv_food_welltemp1)).setText(mCurrentFood.getCurValue());
		((TextView) view.findViewById(R.id.tv_food_name1)).setText(mCurrentFood
				.getCurName(getContext()));
	}

	/**
	 * Fills a popup view with the current food's icon and name, wires the doneness row to the
	 * temperature dialog and wires the food button to the chooser.
	 */
	public void init_dlg_food(final View view) {
		final TextView btFoodType = (TextView) view
				.findViewById(R.id.bt_food_type1);
		// A ResourceId of 0 falls back to the custom-food icon.
		btFoodType.setCompoundDrawablesWithIntrinsicBounds(0,
				mCurrentFood.ResourceId == 0 ? R.drawable.ic_home_type_custom
						: mCurrentFood.ResourceId, 0, 0);
		btFoodType.setText(mCurrentFood.Display);
		view.findViewById(R.id.rl_food_but).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						CreateTemperatureDialog(mCurrentFood, view);
					}
				});
		set_dlg(view);
		btFoodType.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				act_.startActivityForResult(new Intent(act_,
						FoodChoiceActivity.class), REQUEST_CHOICE);
				// Registers this view so the hosting activity hands the chooser's result to
				// onActivityResult.
				act_.setActivityResult(ShotView.this);
				Pop_.dismiss();
			}
		});
	}

	/**
	 * Builds a dialog with one row per doneness level; a level equal to Food.IllegalTemp keeps its
	 * layout text and gets no listener. Picking a row stores level 1 to 4 (rare, medium rare,
	 * medium, well done) in mCurrentFood, refreshes the labels and closes both the popup and the
	 * dialog.
	 */
	private void CreateTemperatureDialog(final Food food, View view) {
		final Dialog mDialog = new Dialog(act_, R.style.style_setting_alarm);
		View mView = LayoutInflater.from(act_).inflate(
				R.layout.dialog_targettemp_layout, null);
		((TextView) mView.findViewById(R.id.tv_title)).setText(getResources()
				.getString(R.string.temp_targettemp));
		// -65535 marks a doneness level the food does not have
		if (food.Rare != Food.IllegalTemp) {
			((Button) mView.findViewById(R.id.bt_rare))
					.setText(String.format(
							"%d%s",
							Utils.getTempValue(
									SettingUtility.getTemperatureUnit(),
									food.Rare),
							SettingUtility.getTemperatureUnit() == SettingUtility.TempUnit.Fahrenheit ? getResources()
									.getString(R.string.temp_unit_f)
									: getResources().getString(
											R.string.temp_unit_c)));
			mView.findViewById(R.id.rl_rare).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							mCurrentFood.setCur(1);
							init_food(mCurrentFood);
							Pop_.dismiss();
							// Cleared at once so the popup can be reopened without waiting for the
							// delayed reset posted on dismiss.
							iPopShow = false;
							mDialog.cancel();
						}
					});
		}
		if (food.MedRare != Food.IllegalTemp) {
			((Button) mView.findViewById(R.id.bt_medrare))
					.setText(String.format(
							"%d%s",
							Utils.getTempValue(
									SettingUtility.getTemperatureUnit(),
									food.MedRare),
							SettingUtility.getTemperatureUnit() == SettingUtility.TempUnit.Fahrenheit ? getResources()
									.getString(R.string.temp_unit_f)
									: getResources().getString(
											R.string.temp_unit_c)));
			mView.findViewById(R.id.rl_medrare).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							mCurrentFood.setCur(2);
							init_food(mCurrentFood);
							Pop_.dismiss();
							iPopShow = false;
							mDialog.cancel();
						}
					});
		}
		if (food.Medium != Food.IllegalTemp) {
			((Button) mView.findViewById(R.id.bt_medinum))
					.setText(String.format(
							"%d%s",
							Utils.getTempValue(
									SettingUtility.getTemperatureUnit(),
									food.Medium),
							SettingUtility.getTemperatureUnit() == SettingUtility.TempUnit.Fahrenheit ? getResources()
									.getString(R.string.temp_unit_f)
									: getResources().getString(
											R.string.temp_unit_c)));
			mView.findViewById(R.id.rl_medinum).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							mCurrentFood.setCur(3);
							init_food(mCurrentFood);
							Pop_.dismiss();
							iPopShow = false;
							mDialog.cancel();
						}
					});
		}
		if (food.WellDone != Food.IllegalTemp) {
			((Button) mView.findViewById(R.id.bt_welldone))
					.setText(String.format(
							"%d%s",
							Utils.getTempValue(
									SettingUtility.getTemperatureUnit(),
									food.WellDone),
							SettingUtility.getTemperatureUnit() == SettingUtility.TempUnit.Fahrenheit ? getResources()
									.getString(R.string.temp_unit_f)
									: getResources().getString(
											R.string.temp_unit_c)));
			mView.findViewById(R.id.rl_welldone).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							mCurrentFood.setCur(4);
							init_food(mCurrentFood);
							Pop_.dismiss();
							iPopShow = false;
							mDialog.cancel();
						}
					});
		}
		// The confirm button only closes the dialog; the food and the popup are left unchanged.
		mView.findViewById(R.id.bt_ensure).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.cancel();
					}
				});
		mDialog.getWindow().setGravity(Gravity.CENTER);
		mDialog.setContentView(mView);
		mDialog.show();
	}

	public void init_dlg() {
		if (iPopShow == false) {
			int[] Locat = getLocation(but_c_);
			// 300 dp in pixels, for example 600 at density 2.0.
			int h = dip2px(act_, 300);
			View popView;
			// Use the upward-opening layout when there is enough room above the button
			if (Locat[1] > h) {
				popView = act_.getLayoutInflater().inflate(
						R.layout.dialog_pop_food1, null);
			} else {
				popView = act_.getLayoutInflater().inflate(
						R.layout.dialog_pop_food, null);
			}
			Tool.changeFonts(popView, act_);
			iPopShow = true;
			init_dlg_food(popView);
			// Pop_ must be created before any handler in popView runs, because they dismiss it.
			Pop_ = new PopupWindow(popView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			Pop_.setOutsideTouchable(true);
			Pop_.setBackgroundDrawable(new BitmapDrawable());
			Pop_.setAnimationStyle(R.style.PopupAnimation);
			if (Locat[1] > h) {
				// The -220 dp offset lifts the popup from the button's bottom edge so the upward
				// layout sits above it.
				Pop_.showAsDropDown(but_c_, 0, dip2px(act_, -220));
			} else {
				Pop_.showAsDropDown(but_c_, 0, 0);
			}
			Pop_.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// The flag is cleared 200 ms late, so a tap on the reading button that also
					// closed the popup as an outside touch still finds iPopShow true and does not
					// reopen it.
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							iPopShow = false;
						}
					}, 200);
				}
			});
		}
	}

    /**
     * Rounds to the nearest pixel: 11 dp at density 1.5 gives 16.5 + 0.5 = 17.
     */
    public static int dip2px( Context context, float dpValue) { 
	    final float scale = context.getResources().getDisplayMetrics().density; 
	    return (int) (dpValue * scale + 0.5f); 
	} 
	
	
	/**
	 * Returns screen x, screen y, measured width and measured height; measuring with UNSPECIFIED
	 * gives the view's natural size, not its laid-out size. init_dlg reads only the y value.
	 */
	public  int[] getLocation(View v) {
		int[] loc = new int[4];
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		loc[0] = location[0];
		loc[1] = location[1];
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		v.measure(w, h);
		loc[2] = v.getMeasuredWidth();
		loc[3] = v.getMeasuredHeight();
		return loc;
	}

	/**
	 * name_ is also the alarm key and, in lower case, the JSON key ShotViewList reads, so it is
	 * set before setValue runs.
	 */
	public void setName(String name) {
		name_ = name;
		TextView text_name = (TextView) view_
				.findViewById(R.id.show_view_ct_name);
		text_name.setText(name_);
	}

	public String getName() {
		return name_;
	}

	/**
	 * The first default food is shown until the chooser returns another.
	 */
	Food mCurrentFood = Configuration.defaultFoods[0];
	FoodImpl mFoodImpl;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CHOICE) {
				// "data" carries the chosen Food; the stored copy found by its Uid replaces it
				// when one exists.
				if (data.hasExtra("data")) {
					mCurrentFood = data.getParcelableExtra("data");
					Food ret_Food = mFoodImpl.getFoodByUUID(mCurrentFood.Uid);
					if (ret_Food != null) {
						mCurrentFood = ret_Food;
					}
					init_food(mCurrentFood);
				}
				// "uuid" names a food; if it is the one shown, the view falls back to the first
				// default food.
				if (data.hasExtra("uuid")) {
					if (mCurrentFood != null
							&& mCurrentFood.Uid.equalsIgnoreCase(data
									.getStringExtra("uuid"))) {
						mCurrentFood = Configuration.defaultFoods[0];
						init_food(mCurrentFood);
					}
				}
			}
		}

	}

	/**
	 * Writes the food's display name, its current target value and its doneness name, then makes
	 * the food section visible.
	 */
	public void init_food(Food food) {
		((TextView) view_.findViewById(R.id.shot_view_display))
				.setText(food.Display);
		((TextView) view_.findViewById(R.id.shot_view_c)).setText(food.getCurValue());
		((TextView) view_.findViewById(R.id.shot_view_c_name)).setText(food
				.getCurName(getContext()));
		view_.findViewById(R.id.shot_view_layout).setVisibility(View.VISIBLE);
	}
}
