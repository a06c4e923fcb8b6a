/*
 * A selectable card that shows an image and a description, with two looks for its container
 * background and text color. The constructor reads an orientation attribute and inflates one of
 * two layouts from it, then applies the unselected look. Callers fill the card with updateContent
 * and toggle it with setSelect, which restyles it in place.
 */
package egnc.moh.obdetia.nativeLib.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import egnc.moh.obdetia.nativeLib.R

class VersionItemView : FrameLayout {
    /**
     * Starts false, so the constructor's call to updateState draws the unselected look before any
     * caller acts.
     */
    private var isSelect: Boolean = false
    private lateinit var mLl: LinearLayout
    private var mOrientation: Int = 0
    private lateinit var mTvContent: TextView
    private lateinit var mIvContent: ImageView

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        attrs?.let {
            // Without attrs, as when the view is built from code, mOrientation stays 0 and the
            // horizontal layout is inflated.
            val arr = context.obtainStyledAttributes(it, R.styleable.VersionItemView)
            mOrientation = arr.getInt(R.styleable.VersionItemView_orientation, 0)
            arr.recycle()
        }
        initView()
        updateState()
    }


    private fun initView() {
        // 0 selects the horizontal layout, anything else the other one
        if (mOrientation == 0) {
            LayoutInflater.from(context).inflate(R.layout.view_version_item_h, this, true)
        } else {
            LayoutInflater.from(context).inflate(R.layout.view_version_item_o, this, true)
        }

        // Both layouts must define these three ids, because these lookups run whichever layout was
        // inflated.
        mTvContent = findViewById(R.id.tv_desc)
        mIvContent = findViewById(R.id.iv_card)
        mLl = findViewById(R.id.ll_container)
    }

    fun updateContent(desc: String, imgId: Int) {
        mIvContent.setImageResource(imgId)
        mTvContent.text = desc
    }

    fun setSelect(isSelect: Boolean) {
        this.isSelect = isSelect
        updateState()
    }

    private fun updateState() {
        if (isSelect) {
            mLl.setBackgroundResource(R.drawable.shape_18bab5_corner_8)
            mTvContent.setTextColor(ContextCompat.getColor(context, R.color.cFF18BAB5))
        } else {
            mLl.setBackgroundResource(R.drawable.shape_dadada_corner_8)
            mTvContent.setTextColor(ContextCompat.getColor(context, R.color.cFF3C3E41))
        }
    }

}
