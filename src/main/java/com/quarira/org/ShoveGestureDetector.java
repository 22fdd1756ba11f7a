package com.quarira.org;

import android.view.MotionEvent;

import java.math.BigDecimal;

/**
 * 拉升手势：两根手指滑动一段距离后，手指保持当前位置不再继续移动。也常用于监测拉高或者展开
 */
public class ShoveGestureDetector
{
	/**
	 * Marks a pointer slot as unset. ACTION_MOVE is ignored while either slot holds this value.
	 */
	private static final int INVALID_POINTER_INDEX = -1;

	private float prevX1;
	private float prevY1;
	private float prevX2;
	private float prevY2;
	
	private float mAlpha=1;
	private int mPointerIndex1;
	private int mPointerIndex2;
	private final OnShoveGestureListener mListener;

	public ShoveGestureDetector( OnShoveGestureListener listener )
	{
		mListener = listener;
		mPointerIndex1 = INVALID_POINTER_INDEX;
		mPointerIndex2 = INVALID_POINTER_INDEX;
	}

	/**
	 * 手势监测接口
	 *
	 * 监听使用:
	 *     ShoveGestureDetector mShoveDetector = new ShoveGestureDetector(listener);  listener 需要实现自己的手势方法
	 *     mShoveDetector.onTouchEvent(event)
	 * 监听数据获取：
	 *     alpha=mShoveDetector.getShovePixelsDelta()
	 * @param event
	 * @return always true
	 */
	public boolean onTouchEvent( MotionEvent event )
	{
		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:

				prevX1 = event.getX(0);
				prevY1 = event.getY(0);
				mPointerIndex1 = event.getPointerId(0);

				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				prevX2 = event.getX(event.getActionIndex());
				prevY2 = event.getY(event.getActionIndex());
				mPointerIndex2 = event.getPointerId(event.getActionIndex());

				break;
			case MotionEvent.ACTION_MOVE:
				// Skip until both pointers are recorded. The stored ids are passed to getX/getY as
				// indexes, so the event must hold at least mPointerIndex2 + 1 pointers.
				if (mPointerIndex1 == INVALID_POINTER_INDEX
						|| mPointerIndex2 == INVALID_POINTER_INDEX
						|| event.getPointerCount() <= mPointerIndex2) {
					break;
				}
				float nextX1 = event.getX( mPointerIndex1 );
				float nextY1 = event.getY( mPointerIndex1 );
				float nextX2 = event.getX( mPointerIndex2 );
				float nextY2 = event.getY( mPointerIndex2 );
				// Both calculations compare against the previous positions, so the prev fields
				// must be updated only after both have run.
				calculateGrow( nextX1, nextY1, nextX2, nextY2 );
				calculateDecrease( nextX1, nextY1, nextX2, nextY2 );
				// The listener is optional. Only onShove is called from this class, and its return
				// value is ignored.
				if( mListener != null ){
					mListener.onShove( this );
				}
				prevX1 = nextX1;
				prevY1 = nextY1;
				prevX2 = nextX2;
				prevY2 = nextY2;

				break;

			case MotionEvent.ACTION_POINTER_UP:
				mPointerIndex2 = INVALID_POINTER_INDEX;

				break;

			case MotionEvent.ACTION_UP:
				mPointerIndex1 = INVALID_POINTER_INDEX;

				break;
		}
		// Always true, so the caller keeps receiving the rest of the gesture.
		return true;
	}

	/**
	 * Adds 0.05 to mAlpha per matching rule, with thresholds in pixels. The two rules inside the
	 * first block exclude each other, but one of them can fire together with the last rule.
	 * Example: finger 1 moves down 4 px and finger 2 moves down 6 px, with no sideways drift,
	 * giving +0.10 in one event. No upper bound is applied.
	 */
	private void calculateGrow( float x1, float y1, float x2, float y2 ){
		BigDecimal mBigDecimal_prevX1 = new BigDecimal (prevX1);
		BigDecimal mBigDecimal_x1 = new BigDecimal (x1);

		BigDecimal mBigDecimal_prevY1 = new BigDecimal (prevY1);
		BigDecimal mBigDecimal_y1 = new BigDecimal (y1);

		BigDecimal mBigDecimal_prevX2 = new BigDecimal (prevX2);
		BigDecimal mBigDecimal_x2 = new BigDecimal (x2);

		BigDecimal mBigDecimal_prevY2 = new BigDecimal (prevY2);
		BigDecimal mBigDecimal_y2 = new BigDecimal (y2);

		float dx1 = Math.abs( mBigDecimal_prevX1.subtract(mBigDecimal_x1).floatValue() );
		float dy1 = Math.abs( mBigDecimal_prevY1.subtract(mBigDecimal_y1).floatValue() );
		float dx2 = Math.abs( mBigDecimal_prevX2.subtract(mBigDecimal_x2).floatValue() );
		float dy2 = Math.abs( mBigDecimal_prevY2.subtract(mBigDecimal_y2).floatValue() );
		// View y grows downward, so this means finger 2 moved down.
		if(prevY2 < y2){
			if( dx1 < 5.0f && dy1 < 5.0f && dy2 > 5.0f ){
				// new BigDecimal(float) keeps the float's exact binary value, so each step is
				// close to 0.05 but not exactly 0.05.
				mAlpha = new BigDecimal(mAlpha).add(new BigDecimal(0.05f)).floatValue();
			}
			if( dx2 < 5.0f && dy2 < 5.0f && dy1 > 5.0f ){
				mAlpha = new BigDecimal(mAlpha).add(new BigDecimal(0.05f)).floatValue();
			}
		}

		if(prevY1 < (new BigDecimal(y1).subtract(new BigDecimal(3)).floatValue()) &&  prevY2 < (new BigDecimal(y2).subtract(new BigDecimal(3)).floatValue())){
			if(dx1 < 5.0f && dx2 < 5.0f){
				mAlpha = new BigDecimal(mAlpha).add(new BigDecimal(0.05f)).floatValue();
			}
		}
	}

	/**
	 * Mirror of calculateGrow for upward movement. It subtracts 0.05 per matching rule and applies
	 * no lower bound, so the value can go below zero.
	 */
	private void calculateDecrease(float x1, float y1, float x2, float y2){
		BigDecimal mBigDecimal_prevX1 = new BigDecimal (prevX1);
		BigDecimal mBigDecimal_x1 = new BigDecimal (x1);

		BigDecimal mBigDecimal_prevY1 = new BigDecimal (prevY1);
		BigDecimal mBigDecimal_y1 = new BigDecimal (y1);

		BigDecimal mBigDecimal_prevX2 = new BigDecimal (prevX2);
		BigDecimal mBigDecimal_x2 = new BigDecimal (x2);

		BigDecimal mBigDecimal_prevY2 = new BigDecimal (prevY2);
		BigDecimal mBigDecimal_y2 = new BigDecimal (y2);
		float dx1 = Math.abs(mBigDecimal_prevX1.subtract(mBigDecimal_x1).floatValue());
		float dy1 = Math.abs(mBigDecimal_prevY1.subtract(mBigDecimal_y1).floatValue());
		float dx2 = Math.abs(mBigDecimal_prevX2.subtract(mBigDecimal_x2).floatValue());
		float dy2 = Math.abs(mBigDecimal_prevY2.subtract(mBigDecimal_y2).floatValue());
		if(prevY2 > y2){
			if(dx1 < 5.0f && dy1 < 5.0f && dy2 > 5.0f){
				mAlpha = new BigDecimal(mAlpha).subtract(new BigDecimal(0.05f)).floatValue();
			}
			if(dx2 < 5.0f && dy2 < 5.0f && dy1 > 5.0f){
				mAlpha = new BigDecimal(mAlpha).subtract(new BigDecimal(0.05f)).floatValue();
			}
		}
		if((prevY1 > (new BigDecimal(y1).add(new BigDecimal(3)).floatValue())) &&  (prevY2 > (new BigDecimal(y2).add(new BigDecimal(3)).floatValue()))){
			if(dx1 < 5.0f && dx2 < 5.0f){
				mAlpha = new BigDecimal(mAlpha).subtract(new BigDecimal(0.05f)).floatValue();
			}
		}
	}

	/**
	 * Return the accumulated shove value. It starts at 1 and changes in
	 * steps of 0.05 as the two fingers move up or down.
	 *
	 * @return The current accumulated value.
	 */
	public float getShovePixelsDelta()
	{
		// Nothing in this class resets mAlpha, so the value carries over from one gesture to the
		// next.
		return mAlpha;
	}

	/**
	 * The listener for receiving notifications when gestures occur.
	 * If you want to listen for all the different gestures then implement
	 * this interface. If you only want to listen for a subset it might
	 * be easier to extend {@link SimpleOnShoveGestureListener}.
	 */
	public interface OnShoveGestureListener
	{
		public boolean onShove( ShoveGestureDetector detector );

		public boolean onShoveBegin( ShoveGestureDetector detector );

		public void onShoveEnd( ShoveGestureDetector detector );
	}

	/**
	 * A convenience class to extend when you only want to listen for a subset
	 * of all the gestures. This implements all methods in the
	 * {@link OnShoveGestureListener} but does nothing.
	 */
	public static class SimpleOnShoveGestureListener implements
			OnShoveGestureListener
	{
		public boolean onShove( ShoveGestureDetector detector )
		{
			return false;
		}

		public boolean onShoveBegin( ShoveGestureDetector detector )
		{
			return true;
		}

		public void onShoveEnd( ShoveGestureDetector detector )
		{
			// Do nothing, overridden implementation may be used
		}
	}

}
