/*
 * Shows a vertical checklist of four password rules: an uppercase letter, a lowercase letter, a
 * digit, and a length of 8 to 16. The caller passes each new text to onChangeContent, which clears
 * all flags, rescans the text and repaints every row. getCurrentState then reports whether all
 * four rules hold. Label order, flag index and child index must stay aligned, because rows are
 * matched purely by position.
 */
package egnc.moh.obdetia.nativeLib.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.blankj.utilcode.util.SizeUtils
import egnc.moh.base.compat.ResourceManager.Companion.getString
import egnc.moh.obdetia.nativeLib.R

class PwdCheckFormatView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Label i pairs with mChekState[i] and with child view i, so reordering one list means
     * reordering the other.
     */
    private val mContentValues = mutableListOf(
        getString(this.context, R.string.passwd_check_upper),
        getString(this.context, R.string.passwd_check_lower),
        getString(this.context, R.string.passwd_check_number),
        getString(this.context, R.string.passwd_check_length)
    )
    /**
     * Index 0 is uppercase, 1 lowercase, 2 digit and 3 length.
     */
    private var mChekState = mutableListOf(false, false, false, false)

    init {
        initView()
    }

    private fun initView() {
        orientation = VERTICAL
        mContentValues.forEachIndexed { index, it ->
            PwdCheckItemView(context).setContent(it).showSelected(false).apply {
                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Only the first row has no top margin; each later row sits 10dp below the
                // previous one.
                if (index != 0) {
                    params.topMargin = SizeUtils.dp2px(10f)
                }
                // Rows are added in list order, which lets setSelectedView find row i with
                // getChildAt(i). Adding any other child would break that cast.
                this@PwdCheckFormatView.addView(this, params)
            }
        }
    }

    fun onChangeContent(content: String?) {
        // The reset is needed because deleting characters can break a rule. For example, going
        // from "Ab1" to "b1" must clear the uppercase flag.
        resetCheckState()
        checkCurrentState(content)
        setSelectedView()
    }

    private fun resetCheckState() {
        for (i in 0 until mChekState.size) {
            mChekState[i] = false
        }
    }

    private fun checkCurrentState(content: String?) {
        // A null text leaves all four flags false.
        content?.let {
            for (i in it.indices) {
                val currentContent = it[i]
                // Each character can satisfy at most one branch. Symbols and spaces satisfy none,
                // and the Char checks are Unicode-aware, so non-ASCII letters also count.
                when {
                    currentContent.isUpperCase() -> {
                        if (!mChekState[0]) {
                            mChekState[0] = true
                        }
                    }

                    currentContent.isLowerCase() -> {
                        if (!mChekState[1]) {
                            mChekState[1] = true
                        }
                    }

                    currentContent.isDigit() -> {
                        if (!mChekState[2]) {
                            mChekState[2] = true
                        }
                    }
                }

            }
            // Length counts every UTF-16 char, symbols included. "Abcdef12" has length 8, so all
            // four flags become true, while "abc" sets only the lowercase flag.
            if (it.length in 8..16) {
                if (!mChekState[3]) {
                    mChekState[3] = true
                }
            }
        }
    }

    private fun setSelectedView() {
        mChekState.forEachIndexed { index, b ->
            (getChildAt(index) as PwdCheckItemView).showSelected(b)
        }
    }

    /**
     * Returns false before the first onChangeContent call, because all flags start false.
     */
    fun getCurrentState(): Boolean {
        mChekState.forEach {
            if (!it) {
                return false
            }
        }
        return true
    }

    /**
     * One row of the checklist: a mark icon followed by a rule label.
     */
    private inner class PwdCheckItemView(context: Context) : LinearLayout(context) {

        private var mItemMarkIv: ImageView? = null
        private var mItemCheckContentTv: TextView? = null

        init {
            initView()
        }

        private fun initView() {
            // Inflating with attachToRoot true makes the layout's views children of this row,
            // which the following findViewById calls rely on.
            LayoutInflater.from(context).inflate(R.layout.view_item_pwd_check_format, this, true)
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            mItemMarkIv = findViewById(R.id.iv_mark)
            mItemCheckContentTv = findViewById(R.id.tv_check_content)
        }

        fun setContent(content: String): PwdCheckItemView {
            mItemCheckContentTv?.text = content
            return this
        }

        /**
         * A passed rule gets the darker text color and the checked icon. Returning this allows the
         * chaining used in initView.
         */
        fun showSelected(isSelected: Boolean): PwdCheckItemView {
            if (isSelected) {
                mItemCheckContentTv?.setTextColor(
                    AppCompatResources.getColorStateList(
                        context, R.color.cFF3C3E41
                    )
                )
                mItemMarkIv?.setImageResource(R.mipmap.ic_pwd_checked)
            } else {
                mItemCheckContentTv?.setTextColor(
                    AppCompatResources.getColorStateList(
                        context, R.color.c803C3E41
                    )
                )
                mItemMarkIv?.setImageResource(R.mipmap.ic_pwd_unchecked)
            }
            return this
        }
    }
}
