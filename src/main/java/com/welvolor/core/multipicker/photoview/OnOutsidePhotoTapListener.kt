package com.welvolor.core.multipicker.photoview

import android.widget.ImageView

/**
 * Callback when the user tapped outside of the photo
 *
 */
interface OnOutsidePhotoTapListener {
    /**
     * The outside of the photo has been tapped
     *
     * @param imageView The ImageView    that was tapped.
     */
    fun onOutsidePhotoTap(imageView: ImageView)
}
