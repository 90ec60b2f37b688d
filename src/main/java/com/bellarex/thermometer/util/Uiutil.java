/*
 * Helpers for long toasts, for filling text views and for building centred dialogs from app
 * layouts. The Activity overloads post the toast through runOnUiThread, so worker threads can call
 * them. The Context overloads show the toast directly and must run on the UI thread. The dialog
 * builders return a Dialog that is not yet shown, and the caller shows and dismisses it.
 */
package com.bellarex.thermometer.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bellarex.GrillNow4.R;

public class Uiutil {

    public static void showMessageText(final Activity activity,final String text){
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
			}
		});
    }
    
    public static void showMessageText(final Activity activity, final int resourceId){
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, activity.getString(resourceId), Toast.LENGTH_LONG).show();
			}
		});
    }
    
    public static void showMessageText(Context mContext,String text){
		Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
    }
    
    public static void showMessageText(Context mContext, int resourceId){
		Toast.makeText(mContext, mContext.getString(resourceId), Toast.LENGTH_LONG).show();
    }
    
    
    
    /**
     * A null view is ignored, and the string is resolved through the view's own context.
     */
    public static void setText(TextView textView , int resourceId ){
    	if(null != textView){
    		textView.setText(textView.getContext().getString(resourceId));
    	}
    }
    
    public static void setText(TextView textView , String text ){
    	if(null != textView){
    		textView.setText(text);
    	}
    }
    
    /**
     * The view is cast to TextView, so it must be one, and null or empty text is set as "".
     */
    public static void setText(View textView , String text ){
    	if(null != textView){
    		((TextView)textView).setText(TextUtils.isEmpty(text)?"":text);
    	}
    }
    
    /**
     * Uses the prompt layout. A null or empty title falls back to the dialog_tips string, and
     * cancle decides whether the back key may close the dialog.
     */
    public static Dialog  waitDialog(Context mcContext ,String title ,String message,boolean cancle){
		Dialog mDialog=new Dialog(mcContext,R.style.style_setting_alarm);
		View mView=LayoutInflater.from(mcContext).inflate(R.layout.dialog_prompt_layout,null);
		((TextView)mView.findViewById(R.id.tv_title)).setText(TextUtils.isEmpty(title)?mcContext.getString(R.string.dialog_tips):title);
		((TextView)mView.findViewById(R.id.tv_message)).setText(message);
	    mDialog.getWindow().setGravity(Gravity.CENTER);
	    mDialog.setContentView(mView);
		mDialog.setCancelable(cancle);
		return mDialog;
	}
    
    
    /**
     * Builds the same prompt dialog, but cancelable.
     */
    public static Dialog  waitDialog(Context mcContext ,String title ,String message){
    	return waitDialog(mcContext,title,message,true);
	}
    
    /**
     * A loading dialog that is never cancelable, so it stays up until the caller dismisses it.
     */
    public static Dialog  waitProgressDialog(Context mcContext ,String message){
		Dialog mDialog=new Dialog(mcContext,R.style.style_setting_alarm);
		View mView=LayoutInflater.from(mcContext).inflate(R.layout.dialog_tips_loading_view,null);
		((TextView)mView.findViewById(R.id.tips_loading_msg)).setText(message);
	    mDialog.getWindow().setGravity(Gravity.CENTER);
	    mDialog.setContentView(mView);
		mDialog.setCancelable(false);
		return mDialog;
	}
    
}
