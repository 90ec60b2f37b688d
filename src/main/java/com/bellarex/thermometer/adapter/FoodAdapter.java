/*
 * Shows a list of Food entries as full-width orange buttons, each with the food's display text at
 * the bottom and an icon above it. Row views are built in code the first time and then reused
 * through a holder kept in the row's tag. Each button carries its Food as a tag, so the one shared
 * click listener can tell which food was tapped by reading the clicked view's tag.
 */
package com.bellarex.thermometer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.entities.Food;

import java.util.List;

public class FoodAdapter extends BaseAdapter {

	Context mContext;

	List<Food> mFoods;
	/**
	 * Used as the button's height in pixels, not its width, since the button always spans the row.
	 */
	int width;
	View.OnClickListener mClickListener;

	public FoodAdapter(Context context, List<Food> foods, int width,
			View.OnClickListener clickListener) {
		mContext = context;
		mFoods = foods;
		this.width = width;
		mClickListener = clickListener;
	}

	@Override
	public int getCount() {
		return mFoods.size();
	}

	@Override
	public Food getItem(int position) {
		return mFoods.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the list position as the id, so ids shift when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A fresh row is built only when there is no recycled view; the holder is stored as the
		// row's tag so later calls can skip the lookup.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LinearLayout ly = new LinearLayout(mContext);

			Button bt = new Button(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, this.width);
			viewHolder.btFood = bt;
			viewHolder.btFood.setTextColor(Color.WHITE);
			params.topMargin = 2;
			params.leftMargin = 2;
			params.rightMargin = 2;
			params.bottomMargin = 2;
			ly.addView(bt, params);

			convertView = ly;
			convertView.setTag(viewHolder);
			// The top padding together with bottom gravity pushes the text under the icon.
			viewHolder.btFood.setPadding(0, 35, 0, 20);
			viewHolder.btFood.setGravity(Gravity.BOTTOM
							| Gravity.CENTER_HORIZONTAL);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		((ViewGroup) convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		// Recycled rows keep the previous item's state, so text, colour, icon, tag and listener
		// are all set again on every call.
		viewHolder.btFood.setText(getItem(position).Display);
		viewHolder.btFood.setBackgroundColor(0xfffd762c);

		// Foods without their own icon use the custom type icon
		viewHolder.btFood
				.setCompoundDrawablesWithIntrinsicBounds(
						0,
						getItem(position).ResourceId == 0 
								? R.drawable.ic_home_type_custom
								: getItem(position).ResourceId,
						0, 0);

		// The shared listener reads this tag to find the Food for the pressed button.
		viewHolder.btFood.setTag(getItem(position));
		viewHolder.btFood.setOnClickListener(mClickListener);
		return convertView;
	}

	class ViewHolder {
		Button btFood;
		
	}

}
