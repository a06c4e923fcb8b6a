package egnc.moh.obdetia.health

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

public class InterceptTouchFrameLayout : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context, attrs, defStyleAttr, defStyleRes
    )

    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; other actions leave it unchanged.
     */
    var isTouch = false
    override fun dispatchTouchEvent(motion: MotionEvent?): Boolean {
        // Stops the parent from intercepting on touch-down, so the whole gesture reaches this
        // view; ACTION_UP or ACTION_CANCEL lets the parent intercept again.
        if (motion?.action == MotionEvent.ACTION_DOWN) {
            parent.requestDisallowInterceptTouchEvent(true)
            isTouch = true
        } else if (motion?.action == MotionEvent.ACTION_UP || motion?.action == MotionEvent.ACTION_CANCEL) {
            parent.requestDisallowInterceptTouchEvent(false)
            isTouch = false
        }
        return super.dispatchTouchEvent(motion)
    }
}
