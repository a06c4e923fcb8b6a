/*
 * Custom view that inflates view_back into itself and shows an optional back label, whose text
 * comes from the backText XML attribute or from setBackText.
 */
package egnc.moh.obdetia.nativeLib.view

import android.content.Context
import android.content.res.TypedArray
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import egnc.moh.obdetia.nativeLib.R

/**
 * Description:  ocr返回
 */
class BackView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var mBackTv: TextView? = null
    private var mBackLl: LinearLayout? = null
    private var mBackText: String? = null

    init {
        if (attrs != null) {
            val typedArray: TypedArray =
                context.obtainStyledAttributes(attrs, R.styleable.BackView)
            mBackText = typedArray.getString(R.styleable.BackView_backText)
            typedArray.recycle()
        }
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.view_back, this, true)
        mBackTv = findViewById(R.id.tv_back)
        mBackLl = findViewById(R.id.ll_back)
        // With no attribute, or an empty one, the label starts hidden.
        isHideBackView(TextUtils.isEmpty(mBackText))
    }

    fun setBackText(backText: String?) {
        // Null is ignored; any other value, even an empty string, is stored and makes the label
        // visible.
        if (backText != null) {
            mBackText = backText
            isHideBackView(false)
        }
    }

    /**
     * Only the TextView is toggled, and the surrounding ll_back layout keeps its visibility.
     * Showing the label also reapplies the stored text.
     */
    fun isHideBackView(isHide: Boolean) {
        if (isHide) {
            mBackTv?.visibility = View.GONE
        } else {
            mBackTv?.text = mBackText
            mBackTv?.visibility = View.VISIBLE
        }
    }


}
