/*
 * A tappable row with a title, content text and an arrow. Its text comes from the titleText and
 * contentText attributes or from the setters. setDisable switches the row between a normal look
 * and a dimmed look and blocks the click callback while it is disabled.
 */
package egnc.moh.obdetia.nativeLib.view

import android.content.Context
import android.graphics.PorterDuff
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import egnc.moh.obdetia.nativeLib.R

class MethodSelectedView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var mTitleTv: TextView? = null
    private var mContentTv: TextView? = null
    private lateinit var mArrowIv: ImageView
    private lateinit var mContentLl: LinearLayout
    /**
     * Read when a click happens, so setDisable works whether it is called before or after
     * setOnClickEvent.
     */
    private var isDisable = false

    /**
     * initView runs first because the attribute values are written into the text views it finds.
     */
    init {
        initView()
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.MethodSelectedView)
            val title = typedArray.getString(R.styleable.MethodSelectedView_titleText)
            val content = typedArray.getString(R.styleable.MethodSelectedView_contentText)
            mTitleTv?.text = title
            mContentTv?.text = content
            typedArray.recycle()
        }
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.view_method_selected, this, true)
        mTitleTv = findViewById(R.id.tv_method_title)
        mContentTv = findViewById(R.id.tv_method_content)
        mArrowIv = findViewById(R.id.iv_arrow)
        mContentLl = findViewById(R.id.ll_email_retrieval)
    }

    /**
     * When disabled, the row uses the 80ffffff background and the c803C3E41 color for both texts
     * and the arrow tint (SRC_IN). When enabled, it uses the ffffff background and cFF3C3E41 and
     * clears the tint.
     */
    fun setDisable(disable: Boolean) {
        isDisable = disable
        if (disable) {
            mContentLl.background = AppCompatResources.getDrawable(context, R.drawable.shape_80ffffff_corner_8)
            mTitleTv?.setTextColor(AppCompatResources.getColorStateList(context, R.color.c803C3E41))
            mContentTv?.setTextColor(AppCompatResources.getColorStateList(context, R.color.c803C3E41))
            mArrowIv.setColorFilter(ContextCompat.getColor(context, R.color.c803C3E41), PorterDuff.Mode.SRC_IN)
        } else {
            mContentLl.background = AppCompatResources.getDrawable(context, R.drawable.shape_ffffff_corner_8)
            mTitleTv?.setTextColor(AppCompatResources.getColorStateList(context, R.color.cFF3C3E41))
            mContentTv?.setTextColor(AppCompatResources.getColorStateList(context, R.color.cFF3C3E41))
            mArrowIv.clearColorFilter()
        }
    }

    /**
     * Empty content is ignored and the current text is kept; setTitle does the same.
     */
    fun setContent(content: String) {
        if (!TextUtils.isEmpty(content)) {
            mContentTv?.text = content
        }
    }

    fun setTitle(title: String) {
        if (!TextUtils.isEmpty(title)) {
            mTitleTv?.text = title
        }
    }

    /**
     * The listener is set on the inner container, not on this view. Calling this again replaces
     * the earlier block.
     */
    fun setOnClickEvent(block: () -> Unit) {
        mContentLl.setOnClickListener {
            if (!isDisable) {
                block()
            }
        }
    }
}
