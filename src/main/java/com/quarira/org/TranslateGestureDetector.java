/*
 * Moves a view by the distance a finger drags across it, using the platform GestureDetector for
 * scroll detection. The detector is also its own listener: a small forwarder is handed to the
 * superclass and then pointed back at this object, so drags land in onScroll. onScroll calls
 * translate, which adds the drag to the stored translateX and translateY totals and applies them
 * to the view. A flag is set while a drag is in progress and cleared when the touch stream ends.
 */
package com.quarira.org;

import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.quarira.sdk.util.LOG;

/**
 * 平移手势：监测一根或两根手指的滑动方向，或者滑动到某个位置
 */
public class TranslateGestureDetector extends GestureDetector implements GestureDetector.OnGestureListener {

	private boolean mInTranslate;
	private float translateX,translateY;
	/**
	 * Passes only onDown and onScroll on to the wrapped listener; every other gesture callback
	 * falls back to the empty defaults of SimpleOnGestureListener.
	 */
	private static class GestureListenerForwarder extends SimpleOnGestureListener {
		private OnDoubleTapListener doubleTapListener;
		private OnGestureListener gestureListener;

		void setGestureListener(OnGestureListener listener) {
			gestureListener = listener;
			if (listener instanceof OnDoubleTapListener) {
				doubleTapListener = (OnDoubleTapListener) listener;
			}
		}

		@Override
		public boolean onDown(MotionEvent event) {
			return gestureListener.onDown(event);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return gestureListener.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	private View view;
	public TranslateGestureDetector(View view) {
		this( view, new GestureListenerForwarder() );
		this.view = view;
	}
	private TranslateGestureDetector(View view,GestureListenerForwarder gestureListenerForwarder){
		// The superclass needs its listener before this object can be referenced, so the forwarder
		// is built first and given this object only after super returns.
		super( view.getContext(), gestureListenerForwarder);
		// 此处只能使用 gestureListenerForwarder 传参，否则setGestureListener参数会被改变 及this（TranslateGestureDetector）
		gestureListenerForwarder.setGestureListener( this );
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The superclass runs the gesture state machine and calls onDown and onScroll through the
		// forwarder before the flag check below runs.
		boolean didConsume = super.onTouchEvent( event );
		// ACTION_UP and ACTION_CANCEL end the gesture and clear the flag.
		if( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ){
			mInTranslate = false;
		}
		return didConsume;
	}

	@Override
	public boolean onDown(MotionEvent event) {
		// Returning true makes the superclass report the ACTION_DOWN as handled.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent event) {


	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent firstEvent, MotionEvent secondEvent, float distanceX, float distanceY) {

		int[] loc = new int[2];
		view.getLocationInWindow(loc);
		view.getResources().getDisplayMetrics();

		Matrix m = view.getMatrix();

		float[] mappedPoints = new float[]{0,0};
		m.mapPoints( mappedPoints );

		// Scroll distances are the previous position minus the current one, so they are negated to
		// make the view follow the finger; a 10 px drag to the right arrives as distanceX = -10
		// and moves the view +10.
		translate(-distanceX, -distanceY);
		mInTranslate = true;
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {

	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		return false;
	}

	public boolean isTranslate() {
		return mInTranslate;
	}

	/**
	 * Keeps translateY between -top and bottom. With top = 100, translateY = -90 and dy = -20, the
	 * sum -110 passes the limit, so translateY is set to -100.
	 */
	public void translateY(float dy){

		int top = view.getTop();
		int bottom = view.getBottom();
		if( ( dy < 0 && translateY + dy > -top ) || ( dy > 0 && (  translateY +  dy  < bottom) )){
			translateY+=dy;
			view.setTranslationY( translateY );
			return;
		}else{
			if( dy < 0 && translateY + dy < -top ){
				translateY = -top;
				view.setTranslationY( translateY );
				return;
			}
			if( dy > 0 ){
				if(translateY+dy>bottom){
					translateY=bottom;
					view.setTranslationY( translateY );
					return;
				}
			}
		}


	}
	/**
	 * Same clamping as translateY, horizontally: the total stays between -left and right.
	 */
	public void translateX(float dx){

		int left = view.getLeft();
		int right = view.getRight();

		if( ( dx < 0 && translateX + dx > -left ) || ( dx > 0 && ( translateX + dx < right ) ) ){
			translateX+=dx;
			view.setTranslationX( translateX );
			return;
		}else{
			if( dx < 0 && translateX + dx < -left ){
				translateX = -left;
				view.setTranslationX( translateX );
				return;
			}
			if( dx > 0 ){
				if(translateX+dx>right){
					translateX=right;
					view.setTranslationX( translateX );
					return;
				}
			}
		}


	}
	public int translate(float dx,float dy){

		int[] loc = new int[2];
		view.getLocationInWindow(loc);
		view.getResources().getDisplayMetrics();

		Matrix m = view.getMatrix();
		float scaleX = view.getScaleX();
		float scaleY = view.getScaleY();
		int left = view.getLeft();
		int top = view.getTop();
		int bottom = view.getBottom();
		int right = view.getRight();
		right = right - (2*left);
		int width = view.getWidth();
		int height = view.getHeight();
		float scaleWidth = width*scaleX - 2*left;
		float scaleHeight = height* scaleY;

		float[] mappedPoints = new float[]{0,0};
		m.mapPoints( mappedPoints );
		float pLeft = left+mappedPoints[0];
		float pTop = top+mappedPoints[1];
		float pRight = pLeft+scaleWidth;

		LOG.d( "translate", "t1:"+getTranslationX()+" t2:"+(getTranslationX()/scaleX)+" t3:"+view.getTranslationX()+" x:"+mappedPoints[0] + " y:"+mappedPoints[1] +
				" l:"+(pLeft)+ " r:"+(pRight) +" sw:"+scaleWidth+" sh:"+scaleHeight +
				" top:" +top+
				" bottom:" +bottom+
				" left:" +left+
				" right:" +right+
				" s:" +scaleX+
				" offsetX:" +dx+
				" windowX:" +loc[0]+
				" windowY:" +loc[1]+
				" width:" +width+
				" height" +height+
				" w:" +(width - (2*left))+
				" h" +height+
				" pLeft:" +(pLeft)+
				" pRight:" +(width-pRight)+
				" pTop:" +(pTop)+
				" pBottom:" +((height -
				( pTop+ scaleHeight)))+
				" oL:" +( mappedPoints[0])+
				" oR:" +( (left+(width - (2*left))) - pRight) );


		// Adds the deltas to the stored totals with no clamping and applies the new totals to the
		// view.
		view.setTranslationX(translateX+=dx);
		view.setTranslationY(translateY+=dy);
		return 0;

	}
	/**
	 * Updates the stored total together with the view, so later translate calls add their deltas
	 * to this value.
	 */
	public void setTranslationX(float translationX) {
		this.translateX = translationX;
		view.setTranslationX(translationX);
	}
	public void setTranslationY(float translationY) {
		this.translateY = translationY;
		view.setTranslationY(translationY);
	}

	/**
	 * Returns the stored total, not the view's own translation; the two differ if other code sets
	 * the view's translation directly.
	 */
	public float getTranslationX() {
		return translateX;
	}

	public float getTranslationY() {
		return translateY;
	}

	public int getHeight() {
		return 1280;
	}
	public int getWidth() {
		return 720;
	}
}
