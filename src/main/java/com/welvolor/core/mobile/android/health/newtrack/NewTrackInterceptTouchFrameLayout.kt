package com.welvolor.core.mobile.android.health.newtrack

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

class NewTrackInterceptTouchFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null, defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    var isTouch = false

    /**
     * On down, stops ancestors from intercepting so a scrolling parent cannot take the gesture; on
     * up or cancel, allows it again. isTouch is true between the two. Events are always passed on normally.
     */
    override fun dispatchTouchEvent(motion: MotionEvent?): Boolean {
        if (motion != null && motion.action == MotionEvent.ACTION_DOWN) {
            parent.requestDisallowInterceptTouchEvent(true)
            isTouch = true
        } else if (motion != null && (motion.action == MotionEvent.ACTION_UP || motion.action == MotionEvent.ACTION_CANCEL)) {
            parent.requestDisallowInterceptTouchEvent(false)
            isTouch = false
        }
        return super.dispatchTouchEvent(motion)
    }
}
