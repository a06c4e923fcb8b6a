/*
 * A compound view for one identity-document photo slot. It starts as a take-photo icon with an
 * optional hint and switches to a loaded image with a refresh icon once setResourceView gets a
 * path. reset switches it back. Every click goes to the listener with the current mRemiderType, so
 * setReminderType should be called before the user taps. firstClickMap decides whether a tap on
 * the take-photo icon counts as the first one for that type. Tapping the loaded image decodes
 * imagePath and opens PhotoPreviewDialog.
 */
package egnc.moh.obdetia.nativeLib.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.view.PhotoRemiderDialog.PhotoReminderType
import egnc.moh.obdetia.nativeLib.view.PhotoRemiderDialog.PhotoReminderType.*

class IdentityCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    // Comes from the photoText attribute or from setPhotoText; when it is null or empty, the hint
    // view stays hidden.
    private var mPhotoText: String? = null

    // An empty value means no image is shown; tapping the image opens the preview only when this
    // is non-empty.
    var imagePath: String = ""
    // Any entry for a type, whatever its value, sends later taps to onTakePhotoClick; removing the
    // entry makes the next tap count as first again.
    var firstClickMap = mutableMapOf<PhotoRemiderDialog.PhotoReminderType, Boolean>()

    var mIdentityCardViewListener: IdentityCardViewListener? = null
    // Sent with every listener callback; isHoldCard also reads it to choose the preview
    // orientation.
    var mRemiderType:PhotoRemiderDialog.PhotoReminderType? =null

    // The attributes are read first so that defaultHandle sees mPhotoText; initView must run
    // before defaultHandle and setListener because both use the views it looks up.
    init {
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.IdentityCardView)
            mPhotoText = typedArray.getString(R.styleable.IdentityCardView_photoText)
            typedArray.recycle()
        }
        initView()
        defaultHandle()
        setListener()
    }

    // Hides the image and refresh views; the take-photo icon keeps the visibility set in the
    // layout.
    private fun defaultHandle() {
        mIdentityIv?.visibility = View.GONE
        mIdentityRefreshIv?.visibility = View.GONE
        if (TextUtils.isEmpty(mPhotoText)) {
            mTakePhotoTipTv?.visibility = View.GONE
        } else {
            mTakePhotoTipTv?.visibility = View.VISIBLE
            mTakePhotoTipTv?.text = mPhotoText
        }
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.view_identity_card, this, true)
        mTakePhotoIv = findViewById(R.id.iv_photo)
        mTakePhotoTipTv = findViewById(R.id.tv_photo_des)
        mIdentityIv = findViewById(R.id.iv_identity_card)
        mIdentityRefreshIv = findViewById(R.id.iv_photo_refresh)
    }

    private var mTakePhotoIv: ImageView? = null
    private var mTakePhotoTipTv: TextView? = null
    private var mIdentityIv: ImageView? = null
    private var mIdentityRefreshIv: ImageView? = null

    private fun setListener() {
        mTakePhotoIv?.setOnClickListener {
            // 第一次点击出示提示语
            if(firstClickMap[mRemiderType] != null) {
                mIdentityCardViewListener?.onTakePhotoClick(mRemiderType)
                return@setOnClickListener
            }
            // Example: with type IC_3, the first tap stores IC_3 to true and calls onFirstClick,
            // and the second tap finds the entry and calls onTakePhotoClick.
            firstClickMap[mRemiderType!!] = true
            mIdentityCardViewListener?.onFirstClick(mRemiderType)
        }
        mIdentityRefreshIv?.setOnClickListener {
            mIdentityCardViewListener?.onRefreshClick(mRemiderType)
        }
        mIdentityIv?.setOnClickListener {
            if(!TextUtils.isEmpty(imagePath)) {
                try {
                    // The bitmap is decoded when the user taps, and hold-card types are shown in
                    // portrait; any exception from decoding or showing is printed and then
                    // ignored.
                    PhotoPreviewDialog(context)
                        .setPhoto(getBitmap())
                        .setLandScape(!isHoldCard())
                        .show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    // Returns true only for the seven listed types, and the preview shows these in portrait.
    private fun isHoldCard(): Boolean {
        return mRemiderType == IC_3
                || mRemiderType == IC_3_NEW
                || mRemiderType == Birth_3
                || mRemiderType == Birth_3_NEW
                || mRemiderType == Passport_2
                || mRemiderType == Birth_1_NEW
                || mRemiderType == Birth_1
    }

    interface IdentityCardViewListener {
        //第一次点击
        fun onFirstClick(reminderType: PhotoReminderType?)
        // 拍照点击
        fun onTakePhotoClick(reminderType: PhotoReminderType?)
        // 刷新点击
        fun onRefreshClick(reminderType: PhotoReminderType?)
    }

    fun setReminderType(reminderType:PhotoReminderType) {
        mRemiderType = reminderType
    }


    // Glide skips both the memory cache and the disk cache, so a new file written to the same path
    // is loaded fresh; the image is center-cropped with 4dp rounded corners.
    fun setResourceView(imagePath: String) {
        this.imagePath = imagePath
        mIdentityIv?.visibility = View.VISIBLE
        mIdentityRefreshIv?.visibility = View.VISIBLE
        mTakePhotoIv?.visibility = View.GONE
        val options = RequestOptions().transform(
            CenterCrop(),
            RoundedCorners(SizeUtils.dp2px(4f))
        )
        Glide.with(context).load(imagePath).apply(options)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(mIdentityIv!!)
    }

    // The loaded drawable, the hint text and firstClickMap are left as they are.
    fun reset() {
        imagePath = ""
        mIdentityIv?.visibility = View.GONE
        mIdentityRefreshIv?.visibility = View.GONE
        mTakePhotoIv?.visibility = View.VISIBLE
    }

    // An empty text is ignored, so the previous hint stays visible.
    fun setPhotoText(text: String) {
        if (text.isEmpty()) {
            return
        }
        mPhotoText = text
        mTakePhotoTipTv?.text = text
        mTakePhotoTipTv?.visibility = View.VISIBLE
    }

    fun getBitmap() : Bitmap? {
        // Decodes the whole file on every call; BitmapFactory returns null when the file can't be
        // decoded.
        return BitmapFactory.decodeFile(imagePath)
    }
}
