/*
 * Inflates the camera controls layout into this frame at construction and exposes its four image
 * views so the host can attach handlers to take, confirm or cancel a photo and switch cameras.
 */
package egnc.moh.obdetia.nativeLib.view.camera

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import egnc.moh.obdetia.nativeLib.R

class CameraControllerPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Each stays null if the inflated layout lacks its id.
     */
    var mSwitchCameraIv: ImageView? = null
    var mCancelPhotoIv: ImageView? = null
    var mSurePhotoIv: ImageView? = null
    var mTakePhotoIv: ImageView? = null

    private fun initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_camera_controller, this, true)
        mTakePhotoIv = findViewById(R.id.iv_take_photo)
        mSurePhotoIv = findViewById(R.id.iv_photo_sure)
        mCancelPhotoIv = findViewById(R.id.iv_photo_cancel)
        mSwitchCameraIv = findViewById(R.id.iv_switch_photo)
    }

    /**
     * This init block must stay after the field declarations, because initializers run in order
     * and would otherwise reset the views to null.
     */
    init {
        initView()
    }
}
