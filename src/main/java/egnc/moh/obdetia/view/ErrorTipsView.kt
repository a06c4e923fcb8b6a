/*
 * A FrameLayout that shows an error message and an icon from layout_error_tips. Every constructor
 * funnels into initData, which inflates the layout and takes the initial text and icon from the
 * ErrorTipsView XML attributes. It then adds the inflated view as the only child, after which
 * setText and setIcon change the two inner views directly.
 */
package egnc.moh.obdetia.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import egnc.moh.obdetia.nativeLib.R

class ErrorTipsView : FrameLayout {


    private lateinit var tv_error_tips: TextView
    private lateinit var iv_error_tips_icon: ImageView

    constructor(context: Context) : super(context) {
        initData(context, null, 0)
    }

    constructor(context: Context, attributes: AttributeSet) : super(context, attributes) {
        initData(context, attributes, 0)
    }

    constructor(
        context: Context,
        attributes: AttributeSet,
        defStyleAttr: Int
    ) : super(context, attributes, defStyleAttr) {
        initData(context, attributes, defStyleAttr)
    }

    private fun initData(context: Context, attributeSet: AttributeSet?, defStyleRes: Int) {
        val inflate =
            LayoutInflater.from(context).inflate(R.layout.layout_error_tips, this, false)
        tv_error_tips = inflate.findViewById(R.id.tv_error_tips)
        iv_error_tips_icon = inflate.findViewById(R.id.iv_error_tips_icon)
        val ta = context.obtainStyledAttributes(
            attributeSet,
            R.styleable.ErrorTipsView,
            defStyleRes,
            0
        )
        val text = ta.getString(R.styleable.ErrorTipsView_tipsText)
        // An empty or absent tipsText leaves the layout's own text in place.
        if (!TextUtils.isEmpty(text)) {
            setText(text!!)

        }
        val textIcon = ta.getDrawable(R.styleable.ErrorTipsView_icon)
        if (textIcon != null) {
            setIcon(textIcon)
        }
        // The TypedArray is recycled once both attributes are read, and it must not be read after
        // this.
        ta.recycle()
        addView(inflate)
    }

    public fun setText(text: CharSequence) {
        tv_error_tips.text = text
    }

    public fun setIcon(res: Int) {
        iv_error_tips_icon.setImageResource(res)
    }

    public fun setIcon(icon: Drawable) {
        iv_error_tips_icon.setImageDrawable(icon)
    }

    public fun setIcon(icon: Bitmap){
        iv_error_tips_icon.setImageBitmap(icon)
    }

}
