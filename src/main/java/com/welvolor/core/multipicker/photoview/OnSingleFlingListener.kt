package com.welvolor.core.multipicker.photoview

import android.view.MotionEvent

/**
 * Callback when the user performed a fling event on the view
 *
 */
interface OnSingleFlingListener {
    /**
     * A callback to receive a callback for when the user flings.
     *
     * @param e1 - MotionEvent the user first touch.
     * @param e2 - MotionEvent the user last touch.
     * @param velocityX - Distance a touch can travel on the x-axis in a certain time.
     * @param velocityY - Distance a touch can travel on the y-axis in a certain time.
     * @return - true if the listener consumed the event, false otherwise.
     */
    fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean
}
