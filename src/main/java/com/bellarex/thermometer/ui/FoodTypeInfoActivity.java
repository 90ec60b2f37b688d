/*
 * Edits one food's name and four doneness temperatures. Depending on the "type" extra, it either
 * creates a new custom food or shows an existing one loaded by the "uuid" extra. Values are shown
 * and entered in the user's chosen unit and converted through Utils before they reach FoodImpl.
 * Saving writes the food with insert and, in create mode, returns its uuid with isCreate true.
 * Deleting asks for confirmation, removes the food and returns its uuid with isCreate false.
 * FoodChoiceActivity reads both results.
 */
package com.bellarex.thermometer.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.Tool;
import com.bellarex.thermometer.bean.SettingUtility;
import com.bellarex.thermometer.bean.impl.FoodImpl;
import com.bellarex.thermometer.entities.Food;
import com.bellarex.thermometer.util.Res;
import com.bellarex.thermometer.util.Uiutil;
import com.bellarex.thermometer.util.Utils;

import java.util.UUID;

public class FoodTypeInfoActivity extends BaseActivity implements View.OnClickListener {

	Button btReturn, btOk, btDelete;
	

	EditText edRare, edMedrare, edMedinum, edWelldone;
	EditText edName;
	TextView tvTitle;
	
	FoodImpl mFoodImpl;
	Food mCurrent;
	
	/**
	 * Fahrenheit is only a default until initialize reads the saved setting.
	 */
	int unit = SettingUtility.TempUnit.Fahrenheit;
	
	/**
	 * Used when the intent carries no extras.
	 */
	int type = FoodChoiceActivity.FoodInfoType.FOODINFO_TYPE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_foodtype_info);
		
		btReturn = (Button)findViewById(R.id.bt_returen);
		btOk=(Button)findViewById(R.id.bt_target_ensure);
		btDelete=(Button)findViewById(R.id.bt_target_delete);
		edRare=(EditText)findViewById(R.id.ed_temp_rare);
		edMedrare=(EditText)findViewById(R.id.ed_temp_medrare);
		edMedinum=(EditText)findViewById(R.id.ed_temp_medinum);
		edWelldone=(EditText)findViewById(R.id.ed_temp_welldone);
		edName = (EditText)findViewById(R.id.ed_temp_name);
		tvTitle = (TextView)findViewById(R.id.tv_title);
		
		
		Tool.changeFonts(this);
		
		initialize();
	}

	private void initialize() {
		// The unit is read before any field is filled, so every conversion on this screen uses the
		// same unit.
		unit = SettingUtility.getTemperatureUnit();
		
		btReturn.setOnClickListener(this);
		btDelete.setOnClickListener(this);
		btOk.setOnClickListener(this);

		mFoodImpl = new FoodImpl(mContext);
		
		if(getIntent().getExtras() != null)	type = getIntent().getExtras().getInt("type");
		
		// Create mode hides the delete button and leaves mCurrent null, so the save path builds a
		// new Food.
		if(type == FoodChoiceActivity.FoodInfoType.CREATE_NEW_TYPE){
			tvTitle.setText(getResources().getString(R.string.custom));
			btDelete.setVisibility(View.GONE);
		}else{
			tvTitle.setText(getResources().getString(R.string.food_info));
			String uuid = getIntent().getExtras().getString("uuid");
			mCurrent = mFoodImpl.getFoodByUUID(uuid);
			
			// A temperature equal to Food.IllegalTemp means "not set" and leaves its field empty;
			// any other value is converted to the display unit.
			if(mCurrent.Rare != Food.IllegalTemp)
				edRare.setText(String.valueOf(Utils.getTempValue(unit, mCurrent.Rare)));
			
			if(mCurrent.MedRare != Food.IllegalTemp)
				edMedrare.setText(String.valueOf(Utils.getTempValue(unit, mCurrent.MedRare)));
			
			if(mCurrent.Medium != Food.IllegalTemp)
				edMedinum.setText(String.valueOf(Utils.getTempValue(unit, mCurrent.Medium)));
			
			if(mCurrent.WellDone != Food.IllegalTemp)
				edWelldone.setText(String.valueOf(Utils.getTempValue(unit, mCurrent.WellDone)));
			
			edName.setText(mCurrent.Display);
			
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		if(v == btReturn){
			finish();
		}else if(v == btDelete){
			// The dialog's ensure and cancel buttons are looked up in its decor view after
			// Uiutil.waitDialog builds it.
			final Dialog dialog = Uiutil.waitDialog(mContext, "Delete", Res.getString(mContext, R.string.delete_tips));
			dialog.getWindow().getDecorView().findViewById(R.id.bt_ensure).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletes from the store first, then reports the uuid with isCreate false so
					// the chooser removes the food from its list.
					mFoodImpl.delete(mCurrent.Uid);
					
					dialog.cancel();
					
					Intent intent = new Intent();
					intent.putExtra("uuid", mCurrent.Uid);
					intent.putExtra("isCreate", false);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			dialog.getWindow().getDecorView().findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			
			dialog.show();
		}else if(v == btOk){
			// mCurrent is null only in create mode. The new food gets a 32-character uuid (the
			// standard UUID string without its four dashes) and the custom icon.
			if(mCurrent == null){
				mCurrent = new Food();
				mCurrent.Uid = UUID.randomUUID().toString().replace("-", "");
				mCurrent.ResourceId = R.drawable.ic_home_type_custom;
			}
			
			// Saving always marks the food as custom, so the chooser opens it in this screen
			// rather than returning it directly.
			mCurrent.Default = 0;
			// The name field replaces this a few lines below unless it is left empty.
			mCurrent.Display = getResources().getString(R.string.custom);
			
			mCurrent.Rare = getTempByUnit(edRare);
			mCurrent.MedRare = getTempByUnit(edMedrare);
			mCurrent.Medium = getTempByUnit(edMedinum);
			mCurrent.WellDone = getTempByUnit(edWelldone);
			
			if (edName.getText().length() > 0)
				mCurrent.Display = edName.getText().toString();
			// The same insert call saves both new and edited foods.
			mFoodImpl.insert(mCurrent);
			
			// Edit mode sets no result, so the chooser keeps the result it set before opening this
			// screen.
			if(type == FoodChoiceActivity.FoodInfoType.CREATE_NEW_TYPE){
				Intent intent = new Intent();
				intent.putExtra("uuid", mCurrent.Uid);
				intent.putExtra("isCreate", true);
				setResult(RESULT_OK, intent);
			}
			mCurrent = null;
			finish();
		}
	}

	/* An empty field is stored as -65535, the "not set" marker. */
	private int getTempByUnit(EditText et){
		// The text is parsed as an int in the display unit, and setTempValue converts it to the
		// stored unit; an empty field starts as Food.IllegalTemp and is passed through the same
		// conversion.
		int tempValue = TextUtils.isEmpty(et.getText().toString()) ? Food.IllegalTemp : Integer.valueOf(et.getText().toString());
		return Utils.setTempValue(unit, tempValue);
	}
}
