/*
 * A full-screen dialog with no background and no dim that shows one bitmap with a close icon.
 * setPhoto and setLandScape only store their values, and onCreate applies them, so they must be
 * called before show. Landscape photos get a 217dp-high image and portrait photos a 480dp-high
 * one.
 */
package egnc.moh.obdetia.nativeLib.view

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import com.blankj.utilcode.util.SizeUtils
import egnc.moh.obdetia.nativeLib.R

class PhotoPreviewDialog(
    context: Context
) : Dialog(context, R.style.Base_ThemeOverlay_AppCompat_Dialog) {

    private var mPreviewPhotoIv: ImageView? = null
    private var mClosePhotoIv: ImageView? = null
    private var mBitmap: Bitmap? = null
    /**
     * Defaults to landscape when setLandScape is not called.
     */
    private var mIsLandscape = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_photo_preview)
        window?.also {
            val params = it.attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT //宽高可设置具体大小
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            it.attributes = params
            it.setGravity(Gravity.CENTER)
            it.setBackgroundDrawable(null);
            it.setDimAmount(0f);
        }
        // Touching outside does not close the dialog; only the close icon does.
        setCanceledOnTouchOutside(false)
        mPreviewPhotoIv = findViewById(R.id.iv_photo)
        mClosePhotoIv = findViewById(R.id.iv_close)
        setListener()
    }

    private fun handleBitmap(bitmap: Bitmap?) {
        // With a null bitmap, the image view keeps whatever the layout gives it.
        if(bitmap == null) {
            return
        }
        mPreviewPhotoIv?.setImageBitmap(bitmap)
    }

    private fun handleLandscape(landScape : Boolean) {
        mIsLandscape = landScape
        val layoutParams = mPreviewPhotoIv?.layoutParams
        if (layoutParams != null) {
            // Example: landScape true gives dp2px(217f); false gives dp2px(480f).
            layoutParams.height = SizeUtils.dp2px(
                if (landScape) {
                    217f
                } else {
                    480f
                }
            )
            mPreviewPhotoIv?.layoutParams = layoutParams
        }
    }

    fun setPhoto(bitmap: Bitmap?) : PhotoPreviewDialog {
        mBitmap = bitmap
        return this
    }

    fun setLandScape(isLandScape : Boolean) : PhotoPreviewDialog {
        mIsLandscape = isLandScape
        return this
    }

    /**
     * Applies the values stored by the builder setters once the views exist.
     */
    private fun setListener() {
        handleBitmap(mBitmap)
        handleLandscape(mIsLandscape)
        mClosePhotoIv?.setOnClickListener{
            dismiss()
        }
    }
}
