/*
 * Shows a grid of foods, built-in defaults followed by saved custom foods, and returns the chosen
 * Food to the caller as the "data" extra. Tapping a default food returns it at once. Tapping a
 * custom food opens FoodTypeInfoActivity to view or edit it, and "add new" opens that screen in
 * create mode. Results from that screen, keyed by the FoodInfoType request codes, update the
 * mFoods list the adapter draws from and set this activity's own result: either the new food or
 * the uuid of a deleted one.
 */
package com.bellarex.thermometer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import cn.trinea.android.common.util.SystemUtils;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.Tool;
import com.bellarex.thermometer.adapter.FoodAdapter;
import com.bellarex.thermometer.bean.Configuration;
import com.bellarex.thermometer.bean.IntentInterface;
import com.bellarex.thermometer.bean.impl.FoodImpl;
import com.bellarex.thermometer.entities.Food;
import com.bellarex.thermometer.util.LogUtil;

import java.util.ArrayList;
import java.util.UUID;

public class FoodChoiceActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	
	ArrayList<Food> mFoods = new ArrayList<Food>();
	Button btReturn,btAddNew;
	GridView gvFoodChoice;
	
	FoodImpl mFoodImpl;
	FoodAdapter mFoodAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_foodchoice);
		
		btReturn = (Button)findViewById(R.id.bt_returen);
		btAddNew = (Button)findViewById(R.id.bt_addnew);
		gvFoodChoice = (GridView)findViewById(R.id.gv_food_choice);
		
		Tool.changeFonts(this);
		
		initialize();
	}

	private void initialize() {
		btReturn.setOnClickListener(this);
		btAddNew.setOnClickListener(this);

		setUpDefaultFoodChoice();
		
		// The generated id is only logged and is not stored anywhere.
		String r = UUID.randomUUID().toString().replaceAll("-", "");
		LogUtil.i("UUID-->" + r);
	}

	private void setUpDefaultFoodChoice() {

		if (mFoodImpl == null)
			mFoodImpl = new FoodImpl(mContext);
		
		// Defaults are added first, so custom foods from the store appear after them in the grid.
		for(Food f : Configuration.defaultFoods)
			mFoods.add(f);
		
		mFoods.addAll(mFoodImpl.getFoods());
		// The adapter gets (first display dimension - 20) / 3 with integer division; for example,
		// 1080 gives 1060 / 3 = 353. This activity is passed as the click listener for the items.
		mFoodAdapter = new FoodAdapter(mContext, mFoods, (SystemUtils.getSystemDisplay(mContext)[0] - 20) / 3, this);
		gvFoodChoice.setAdapter(mFoodAdapter);
		gvFoodChoice.setOnItemClickListener(this);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	

	/**
	 * Handles the header buttons and taps on food items (items carry their Food as tag).
	 */
	@Override
	public void onClick(View v) {
		if(v == btReturn)
			finish();
		else if(v == btAddNew){
			Bundle bundle = new Bundle();
			bundle.putInt("type", FoodInfoType.CREATE_NEW_TYPE);
			IntentInterface.IntentAll(FoodChoiceActivity.this, FoodTypeInfoActivity.class, bundle, FoodInfoType.CREATE_NEW_TYPE);
		}
		
		// Runs for any clicked view that has a tag, and the tag is expected to be a Food.
		if(v.getTag() != null){
			Food food = (Food)v.getTag();
			
			// Default 1 returns the food immediately. Any other value opens the detail screen and
			// sets the result in advance, so coming back from it without a delete still returns
			// this food.
			if(food.Default == 1){
				Intent intent = new Intent();
				intent.putExtra("data", food);
				setResult(RESULT_OK, intent);
				finish();
			}else{
				Bundle bundle = new Bundle();
				bundle.putInt("type", FoodInfoType.FOODINFO_TYPE);
				bundle.putString("uuid", food.Uid);
				IntentInterface.IntentAll(FoodChoiceActivity.this, FoodTypeInfoActivity.class, bundle, FoodInfoType.FOODINFO_TYPE);
				
				Intent intent = new Intent();
				intent.putExtra("data", food);
				setResult(RESULT_OK, intent);
			}
			
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK)
		{
			if(requestCode == FoodInfoType.CREATE_NEW_TYPE){
				// The default of true means a missing extra is treated as a create.
				if(data.getBooleanExtra("isCreate", true)){
					String uuid = data.getStringExtra("uuid");
					// The new food is read back from the store by its uuid and appended, so the
					// grid shows it without a reload.
					Food choose = mFoodImpl.getFoodByUUID(uuid) ;
					mFoods.add(choose);
					Intent intent = new Intent();
					intent.putExtra("data", choose);
					setResult(RESULT_OK, intent);
				}
				mFoodAdapter.notifyDataSetChanged();
				return;
			}else if(FoodInfoType.FOODINFO_TYPE == requestCode){
				String tempStr = null;
				// isCreate false means the detail screen deleted the food. Edits there finish
				// without RESULT_OK, so they never reach this branch.
				if(!data.getBooleanExtra("isCreate", true)){
					
					for (Food item : mFoods){
						if(item.Uid.equals(data.getStringExtra("uuid"))) {
							tempStr = item.Uid;
							// Breaking right after the remove stops the for-each loop from
							// continuing over the changed list.
							mFoods.remove(item);
							break;
						}
					}
					
					mFoodAdapter.notifyDataSetChanged();
					
					if (!TextUtils.isEmpty(tempStr)) {
						Intent intent = new Intent();
						intent.putExtra("uuid", tempStr);
						// The caller receives the deleted uuid instead of a food.
						setResult(RESULT_OK, intent);
					}
				
					return;
				}
			}
		}
	}

	/**
	 * Request codes, also used as "type" extra values, shared with FoodTypeInfoActivity.
	 */
	public interface FoodInfoType
	{
		int CREATE_NEW_TYPE = 1;
		int FOODINFO_TYPE = 2;
	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}
}
