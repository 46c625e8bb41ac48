package com.cytarex.android.bandou.widget.photoview.gestures;

import android.view.MotionEvent;

/**
 * A touch detector that is fed MotionEvents, reports to the OnGestureListener set on it, and can
 * be asked whether it is scaling.
 */
public interface GestureDetector {

    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();

    void setOnGestureListener(OnGestureListener listener);

}
