/*
 * Test screen that shows a view at half scale and lets one finger move it and pinch gestures zoom
 * it. Non-move touch events reach both detectors so each sees every press and release; moves are
 * shared out so panning and zooming exclude each other.
 */
package com.quavomex.brid.windows;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.quarira.org.PinchToZoomGestureDetector;
import com.quarira.org.TranslateGestureDetector;

public class TestActivity extends AppCompatActivity {

    PinchToZoomGestureDetector scaleGestureDetector;
    TranslateGestureDetector translateGestureDetector;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);
        View render = findViewById(R.id.render);
        render.setScaleX(0.5f);
        render.setScaleY(0.5f);
        scaleGestureDetector = new PinchToZoomGestureDetector(render);
        translateGestureDetector = new TranslateGestureDetector(render);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (MotionEvent.ACTION_MOVE!=event.getAction()){
            scaleGestureDetector.onTouchEvent(event);
            translateGestureDetector.onTouchEvent(event);
        }else {
            // A move pans only with a single pointer and no zoom in progress, and zooms only while
            // no pan is active.
            if (!scaleGestureDetector.isScale()&&event.getPointerCount()==1){
                translateGestureDetector.onTouchEvent(event);
            }
            if (!translateGestureDetector.isTranslate()){
                scaleGestureDetector.onTouchEvent(event);
            }
        }
        return true;
    }
}
