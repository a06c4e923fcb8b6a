package com.welvolor.core.multipicker.photoview

import android.view.View

/**
 * Callback when the user tapped the view
 *
 */
interface OnViewTapListener {
    /**
     * A callback to receive where the user taps on a ImageView. You will only receive a callback if
     * the user taps on the actual view and not 'whitespace', any modification to the objects scale
     * relative to its last state will not trigger the [OnScaleChangedListener]
     *
     * @param view The View the user tapped.
     * @param x    - where the user tapped from the left of the View.
     * @param y    - where the user tapped from the top of the View.
     */
    fun onViewTap(view: View, x: Float, y: Float)

}
