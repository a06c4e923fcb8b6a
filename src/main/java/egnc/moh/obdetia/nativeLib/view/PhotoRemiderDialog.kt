/*
 * Shows a full-screen dialog with a sample photo for the chosen reminder type, a title, a tip and
 * an acknowledge button. Callers chain setReminderType and setReminderListener before the dialog
 * is first shown. onCreate then sizes the window, finds the views, fills the texts and picks the
 * image from the stored type. Tapping the button reports that stored type to the listener, then
 * dismisses the dialog.
 */
package egnc.moh.obdetia.nativeLib.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import egnc.moh.base.compat.ResourceManager.Companion.getString
import egnc.moh.obdetia.nativeLib.R

class PhotoRemiderDialog(context: Context) :
    Dialog(context, R.style.Base_ThemeOverlay_AppCompat_Dialog) {
    /**
     * Used as-is when setReminderType is not called before creation, so the first sample image is
     * shown by default.
     */
    private var mReminderType: PhotoReminderType = PhotoReminderType.IC_1
    /**
     * May stay null, in which case the button only dismisses the dialog.
     */
    private var mOnClickListener: OnClickListener? = null

    /**
     * These view fields are null until onCreate finds them; every later access uses safe calls, so
     * a missing id silently skips the update.
     */
    private var mRemiderPhotoIv: ImageView? = null
    private var mUnderstandTv: TextView? = null
    private var mTitleTv: TextView? = null
    private var mRemiderTv: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_photo_reminder)
        // Matching the parent in both directions, with no window background and zero dim, leaves
        // only the inflated layout drawn over an undimmed screen.
        window?.let {
            val param = it.attributes
            // 设置窗体大小
            param.width = WindowManager.LayoutParams.MATCH_PARENT
            param.height = WindowManager.LayoutParams.MATCH_PARENT
            it.attributes = param
            // 设置窗体位置
            it.setGravity(Gravity.CENTER)
            it.setBackgroundDrawable(null)
            it.setDimAmount(0.0f)
        }
        // Outside taps are ignored, but cancelable is left at its default, so the back key can
        // still close the dialog without calling the listener.
        setCanceledOnTouchOutside(false)
        mRemiderPhotoIv = findViewById(R.id.iv_photo)
        mUnderstandTv = findViewById(R.id.tv_understand)
        mTitleTv = findViewById(R.id.tv_title)
        mRemiderTv = findViewById(R.id.tv_reminder)
        // Must run after the findViewById calls above, because both helpers write to those view
        // fields.
        initPage()
        setListener()
    }

    private fun initPage() {
        mTitleTv?.text = getString(context, R.string.photo_requirements_313)
        mRemiderTv?.text = getString(context, R.string.photo_reminder_tip)
        mUnderstandTv?.text = getString(context, R.string.i_understand)
    }

    private fun setListener() {
        // The image is applied only here, during onCreate, so changing the type after the dialog
        // has been created does not change the picture.
        handleReminderType(mReminderType)
        mUnderstandTv?.setOnClickListener {
            // The listener is called before dismiss, with the type the dialog was built for.
            mOnClickListener?.onClick(mReminderType)
            dismiss()
        }
    }

    /**
     * Several types share one picture: IC_3, IC_3_NEW, Birth_3, Birth_3_NEW and Passport_2 all use
     * ic_ic_3, and Birth_1_NEW reuses ic_birth_2.
     */
    private fun handleReminderType(reminderType: PhotoReminderType) {
        when (reminderType) {
            PhotoReminderType.IC_1 -> mRemiderPhotoIv?.setImageResource(R.mipmap.ic_ic_1)
            PhotoReminderType.IC_2 -> mRemiderPhotoIv?.setImageResource(R.mipmap.ic_ic_2)
            PhotoReminderType.Birth_1 -> mRemiderPhotoIv?.setImageResource(R.mipmap.ic_birth_1)
            PhotoReminderType.Birth_2 -> mRemiderPhotoIv?.setImageResource(R.mipmap.ic_birth_2)
            PhotoReminderType.Passport_1 -> mRemiderPhotoIv?.setImageResource(R.mipmap.ic_passport_1)
            PhotoReminderType.IC_1_NEW -> mRemiderPhotoIv?.setImageResource(R.mipmap.ic_ic_1_new)
            PhotoReminderType.IC_2_NEW -> mRemiderPhotoIv?.setImageResource(R.mipmap.ic_ic_2_new)
            PhotoReminderType.IC_3, PhotoReminderType.IC_3_NEW, PhotoReminderType.Birth_3, PhotoReminderType.Birth_3_NEW, PhotoReminderType.Passport_2 -> mRemiderPhotoIv?.setImageResource(
                R.mipmap.ic_ic_3
            )

            PhotoReminderType.Birth_1_NEW -> mRemiderPhotoIv?.setImageResource(
                R.mipmap.ic_birth_2
            )
        }
    }

    /**
     * 设置提醒类型
     * @param reminderType PhotoReminderType
     * @return PhotoRemiderDialog
     */
    fun setReminderType(reminderType: PhotoReminderType): PhotoRemiderDialog {
        // Only stores the value; it takes effect when onCreate runs, so call it before show.
        mReminderType = reminderType
        return this
    }

    /**
     * 点击监听
     * @param onClickListener OnClickListener
     * @return PhotoRemiderDialog
     */
    fun setReminderListener(onClickListener: OnClickListener): PhotoRemiderDialog {
        mOnClickListener = onClickListener
        return this
    }

    interface OnClickListener {
        fun onClick(reminderType: PhotoReminderType)
    }

    /**
     * Each new value needs its own branch in handleReminderType, which covers every value.
     */
    enum class PhotoReminderType {
        IC_1, IC_2, IC_3, Birth_1, Birth_2, Birth_3, Passport_1, Passport_2, IC_1_NEW, IC_2_NEW, IC_3_NEW, Birth_1_NEW, Birth_3_NEW,
    }
}
