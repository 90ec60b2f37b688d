/*
 * Shows a circular timer dial: dragging around the ring sets a duration of 0 to 3600 seconds, and
 * a one-second Handler loop then counts it up in current. Touch angles become mRotate and then
 * total, and each tick raises current. onDraw turns total, current and mRotate into a set-time
 * arc, a progress arc and an HH:MM readout with smaller seconds. After init(GrillTimer), changes
 * to total and current are written back into that timer object. start, stop, onTimert and the tick
 * handler all drive the same Timer post chain on mHandler.
 */
package com.bellarex.thermometer.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.bellarex.GrillNow4.R;
import com.bellarex.thermometer.entities.GrillTimer;
import com.bellarex.thermometer.util.LogUtil;

/**
 * 
 * @function 时间设置界面 
 */
public class TouchCircleView extends View{

	static final public int STATE_CHANGED = 0;
	
	
	public static float SPEED = 0f;
	/**
	 * Static, so every instance shares this angle; -90 degrees points straight up because canvas y
	 * grows downward, which matches a zero duration.
	 */
	public static float mRotate = -90f;
	public Context context;
	protected float mRadius = 180 ;	// 外圆的半径
	
    /** 圆圈弧的半径 */
    protected float mArcsRadius = (mRadius * 10 / 11);

	protected float mXoffset;
	
	
	private boolean mPress;
	private Paint mMainPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private Paint mTimeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mTimeSPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mTipsTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private Paint mProgressTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	
	private Shader mShader;
	private Matrix mMatrix = new Matrix();
	public float mMidPointX;
	public float mMidPointY;
	Bitmap bmp = null;
	private int total = 0;//0-3600
	private int current = 0;//0--total
	public GrillTimer mCurrentTimer;
	private float mOutterRadius;
	private float mInnerRadius;
	public RectF mRectF;
	public RectF mArcsRectF;
	public RectF mProgressRectF;
	
	float x1 ;
	float y1 ;
	float x2 ;
	float y2 ;
	
	/**
	 * Field initializers run after the View super constructor, so getResources is already usable
	 * here.
	 */
	String tips = getResources().getString(R.string.timer_setting_flag);
	
	/**
	 * Message what 1 is one tick: it advances current, mirrors it into the bound timer, redraws,
	 * and stops the chain once current reaches total.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what==1) {
				current++;
				if(mCurrentTimer!=null)
					mCurrentTimer.current = current;
				TouchCircleView.this.invalidate();
				if (total > 0 && current>0 && current>=total) {
					stop();
				}
			}
		}
	};
	int pxWidth = 0;
	int state = GrillTimer.Reset;
	/**
	 * Posts a tick and then reschedules itself one second later; the chain ends when total is
	 * zero, when current equals total, or when the post is removed.
	 */
	Runnable Timer  = new Runnable(){
		@Override
		public void run() {
			if (total > 0 && current!=total) {
				mHandler.sendEmptyMessage(1);
				mHandler.postDelayed(this, 1000);
			}
		}
		
	};
	
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	/**
	 * Copies total, current and state from the timer and keeps it for write-back; ticking resumes
	 * only if start or onTimert(false) is called afterwards.
	 */
	public void init(GrillTimer timer){
		mCurrentTimer = timer;
		total = timer.total;
		current = timer.current;
		state = timer.state;
		TouchCircleView.this.invalidate();
	}
	
	/**
	 * Only clears progress; state and any pending tick are left as they are.
	 */
	public void reset(){
		current = 0;
		if(mCurrentTimer!=null)
			mCurrentTimer.current = current;
		TouchCircleView.this.invalidate();	
	}
	
	/**
	 * Ignored when no time is set or it has already run out; otherwise the first tick comes one
	 * second from now.
	 */
	public void start(){
		if (total > 0 && current!=total) {
			mHandler.removeCallbacks(Timer);
			mHandler.postDelayed(Timer, 1000);
			state = GrillTimer.Runing;
		}
	}
	
	/**
	 * Resuming replaces a pending post, so only one tick chain runs.
	 */
	public void onTimert(boolean pause){
		if(pause){
			mHandler.removeCallbacks(Timer);
		}else{
			mHandler.removeCallbacks(Timer);
			mHandler.postDelayed(Timer, 1000);
		}
	}
	
	
	
	/**
	 * Leaves current untouched; the readout falls back to total because state is no longer Runing.
	 */
	public void stop(){
		mHandler.removeCallbacks(Timer);
		state = GrillTimer.Stoped;
	}
	
	public TouchCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	public TouchCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public TouchCircleView(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	/**
	 * Sizes derive from screen width: 1080 px gives mRadius 324, mArcsRadius about 265.1 and
	 * mInnerRadius 226.8. Width and height are still zero before layout, so the midpoint set here
	 * is provisional and onDraw recomputes it.
	 */
	private void init() {
		setFocusable(true);
		setFocusableInTouchMode(true);
		// 获取当前手机的分辨率
		LogUtil.i("当前手机宽度-->");


		DisplayMetrics dm = getResources().getDisplayMetrics();
		mRadius = (dm.widthPixels * 3 / 10);

		mArcsRadius = (mRadius * 9) / 11;
		mOutterRadius = mRadius;
		mInnerRadius = mRadius * 7 / 10;
		
		mMidPointX = (getWidth()/2);
		mMidPointY = (getHeight()/2);
		bmp = BitmapFactory.decodeResource(context.getResources(),R.drawable.timer_circle_base);
		
		mShader = new SweepGradient(mMidPointX, mMidPointY, new int[]{ Color.GREEN, Color.RED,Color.BLUE, Color.GREEN},null);
		
		
		//开关的大圆圈画笔
		mMainPaint.setStrokeWidth(4f);
		mMainPaint.setColor(0xFFFD7D32);
		
		//开关大圆圈之间的两个小圆圈的画笔
		mArcPaint.setStyle(Style.STROKE);
		mArcPaint.setColor(0xFFFD7D32);
		
		mTimeTextPaint.setColor(0xFFF6581C);
		mTimeTextPaint.setStyle(Style.STROKE);
		mTimeTextPaint.setTextSize(30);
		
		mTimeSPaint.setColor(0xFFF6581C);
		mTimeSPaint.setStyle(Style.STROKE);
		mTimeSPaint.setTextSize(24);
		
		mTipsTextPaint.setColor(0xFFB4B4B4);
		mTipsTextPaint.setTextSize(24);
		
		mProgressTextPaint.setStyle(Style.STROKE);
		mProgressTextPaint.setColor(0xFFE8CCB8);
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent e) {
		// Changes only mRotate; total is not updated and no redraw is requested.
		mRotate += (float) (Math.atan2(e.getY() - mMidPointY, e.getX()
		-mMidPointX) *
		360.0/Math.PI) *
				 TRACKBALL_SCALE_FACTOR;
				 return true;
				}
				
	private final float TRACKBALL_SCALE_FACTOR = 36.0f;

	
	// -------- 重写方法 -----------
	
	// 测量View尺寸，布局时被调用
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Down and move both set the time, so a drag updates it continuously; returning true keeps
		// the gesture's later events coming to this view.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				checkTouchPoint(event);
				break;
			default:
				break;
		}
		return true;
	}

	
	int startAngle = -90;
	int drawAngle = 30;
	int Offset = 10;
	@Override
	protected void onDraw(Canvas canvas) {
		// Both coordinates use the width, so the dial centre sits at (w/2, w/2).
		mMidPointX = (getWidth()/2);
		mMidPointY = (getWidth()/2);
		onDrawBackGroundLevel(canvas);
		onDrawMainCircleLevel(canvas);
		onDrawSlideLineLevel(canvas);
		onDrawSlideArcLevel(canvas);
		onDrawProgressArcLevel(canvas);
		onDrawTimeLevel(canvas);
		onDrawTipsLevel(canvas);
	}
	
	/**
	 * ------设置背景----
	 * @param canvas
	 */
	private void onDrawBackGroundLevel(Canvas canvas){
		canvas.drawColor(Color.BLACK);
		// Turns the sweep shader around the centre by the current dial angle.
		mMatrix.setRotate(mRotate, mMidPointX, mMidPointY);
		mShader.setLocalMatrix(mMatrix);//color clockwise
	}
	/**
	 * -------绘制转盘的框------
	 * @param canvas
	 */
	private void onDrawMainCircleLevel(Canvas canvas){
		
		// Built only on the first draw, so the bitmap frame stays at the centre measured then.
		if (mRectF==null) {
			mRectF = new RectF(mMidPointX-mRadius, mMidPointY-mRadius, mMidPointX+mRadius, mMidPointY+mRadius);
		}
		canvas.drawBitmap(bmp, null,mRectF, mMainPaint);
		
		canvas.save();
	}
	
	/**
	 * ------绘制转动的滑块---------
	 * @param canvas
	 */
	private void onDrawSlideLineLevel(Canvas canvas){
		// Points on the inner radius and the arc radius along mRotate; only their distance,
		// mArcsRadius minus mInnerRadius, is used later, as a stroke width.
		x1 = (float) (mMidPointX + mInnerRadius * Math.cos(mRotate*Math.PI/180));
		y1 = (float) (mMidPointY + mInnerRadius * Math.sin(mRotate*Math.PI/180));
		
		x2 = (float) (mMidPointX + mArcsRadius * Math.cos(mRotate*Math.PI/180));
		y2 = (float) (mMidPointY + mArcsRadius * Math.sin(mRotate*Math.PI/180));
	}
	
	
	/**
	 * 绘制 定时器 xxs后关闭的进度圈
	 * @param canvas
	 */
	private void onDrawSlideArcLevel(Canvas canvas){
		// The stroke spans the ring gap, about 38 px in the 1080 px example; pulling the radius in
		// by half of it puts the band's outer edge on mArcsRadius.
		int strokeWidth = (int) (Math.sqrt(Math.pow(Math.abs(x2 - x1), 2) + Math.pow(Math.abs(y2 - y1), 2)));
		int newArcsRadius = (int) (mArcsRadius - (strokeWidth/2));
		mArcPaint.setStrokeWidth(strokeWidth);
		mArcsRectF = new RectF(mMidPointX-newArcsRadius, mMidPointY-newArcsRadius, mMidPointX+newArcsRadius, mMidPointY+newArcsRadius);
		// Integer division gives whole degrees from 12 o'clock, e.g. 900 s sweeps 90 degrees.
		float mCurrentRoat = total / 10;
		canvas.drawArc(mArcsRectF, startAngle, mCurrentRoat, false, mArcPaint);
		canvas.save();
	}
	
	
	private void onDrawProgressArcLevel(Canvas canvas){
		// Five sixths of the same gap (31 px in the example), placed Offset px inside mRadius
		// (radius 299); current/10 degrees means 3600 s fills the full circle.
		int strokeWidth = (int) (Math.sqrt(Math.pow(Math.abs(x2 - x1), 2) + Math.pow(Math.abs(y2 - y1), 2))) * 5/6;
		int newArcsRadius = (int) (mRadius - (strokeWidth/2) - Offset);
		mProgressTextPaint.setStrokeWidth(strokeWidth);
		mProgressRectF = new RectF(mMidPointX-newArcsRadius, mMidPointY-newArcsRadius, mMidPointX+newArcsRadius, mMidPointY+newArcsRadius);
		
		float mCurrentRoat  = current / 10f;
		canvas.drawArc(mProgressRectF, startAngle, mCurrentRoat, false, mProgressTextPaint);
		
	}
	private void onDrawTimeLevel(Canvas canvas){
		// While running, shows the time left; in any other state, shows the full set duration.
		int time = total - current;
		if(state!=GrillTimer.Runing){
			time = total;
		}
		
		// Example: 3150 s gives H 0, M 52, S 30, drawn as "00:52" followed by a smaller "30".
		int H = time/3600;
		int M =(time-(H*3600))/60;
		int S = (time-(H*3600)-(M*60));
		String sf = String.format("%02d:%02d", H,M);
		String s= String.format("%02d", S);
		int width = (int) (mTimeSPaint.measureText(s)+mTimeTextPaint.measureText(sf));
		// The pair is centred as one block: the seconds start where the hours and minutes end,
		// raised 5 px.
		canvas.drawText(sf, (int)(mMidPointX-(width/2)), (int)mMidPointY, mTimeTextPaint);
		canvas.drawText(s, (int)(mMidPointX+(mTimeTextPaint.measureText(sf)/2)-(mTimeSPaint.measureText(s)/2)), (int)mMidPointY-5, mTimeSPaint);
	}
	
	
	private void onDrawTipsLevel(Canvas canvas){
		// Centred horizontally, 30 px below the time baseline.
		canvas.drawText(tips, (int)(mMidPointX - mTipsTextPaint.measureText(tips) / 2), (int)(mMidPointY )+30, mTipsTextPaint);
	}
	
	
	
	//触摸的时候进行角度的计算，由此计算出来。
	//使用触摸点与中心点的偏移角度进行计算，记住当前角度
	public void checkTouchPoint(MotionEvent event) {
		// Setting is locked while counting; a new setting discards earlier progress.
		if (state!= GrillTimer.Runing) {
			if (current!=0) {
				current = 0;
				if(mCurrentTimer!=null)
					mCurrentTimer.current = current;
			}
			
			float x= event.getX();
			float y =event.getY();
			mPress  = true;
			LogUtil.w(String.format("touch  x=%f,y=%f", x,y));
			//计算角度
			mRotate = (float) ((Math.atan2(y - mMidPointY, x-mMidPointX) * 180/Math.PI));
			
			
			// Maps the atan2 range onto -90..270 so the dial starts at 12 o'clock and runs
			// clockwise; a touch up-left gives -135, then 225, then total 3150, and a touch to the
			// right gives 900.
			if(-180<mRotate&&mRotate<-90){
				mRotate += 360;
			}
			//计算当前时间
			total = (int) ((mRotate+90)*10f);
			if(mCurrentTimer!=null)
				mCurrentTimer.total = total;
			//再进行绘制
			postInvalidate();
		}
	}
	
	public boolean isPress() {
		return mPress;
	}
	
	public float getMidPointX() {
		return mMidPointX;
	}
	
	public float getMidPointY() {
		return mMidPointY;
	}
	
	public float getOutterRadius() {
		return mOutterRadius;
	}
	
	public float getInnerRadius() {
		return mInnerRadius;
	}
}
