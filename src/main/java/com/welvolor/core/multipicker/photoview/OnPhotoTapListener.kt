package com.welvolor.core.multipicker.photoview

import android.widget.ImageView

/**
 * Callback when the user tapped the photo
 *
 */
interface OnPhotoTapListener {

    /**
     * A callback to receive where the user taps on a photo. You will only receive a callback if
     * the user taps on the actual photo, tapping on 'whitespace' will be ignored.
     *
     * @param view - View the user tapped.
     * @param x    - where the user tapped from the Left of the View.
     * @param y    - where the user tapped from the Top of the View.
     */
    fun onPhotoTap(view: ImageView, x: Float, y: Float)

}
