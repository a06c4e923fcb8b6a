/*
 * A step marker made of a numbered circle and a description line, inflated from one layout.
 * initData sets the two texts. updateState records the flag and restyles only the marker, swapping
 * its circle background and text color, while the description keeps its look.
 */
package egnc.moh.obdetia.nativeLib.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import egnc.moh.obdetia.nativeLib.R

class VersionSelectItemView : FrameLayout {
    private lateinit var mMarkText: TextView
    private lateinit var mDescText: TextView
    /**
     * Only updateState writes this field, and handleState reads its own parameter, so nothing here
     * reads it back.
     */
    private var state: Boolean = false

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView()
    }

    private fun initView() {
        val rootView =
            LayoutInflater.from(context).inflate(R.layout.view_version_select_item, this, true)

        mMarkText = rootView.findViewById(R.id.tv_mark)
        mDescText = rootView.findViewById(R.id.tv_desc)
    }

    fun initData(mark: String, desc: String) {
        mMarkText.text = mark
        mDescText.text = desc
    }

    /**
     * Until this first runs, the marker shows whatever the layout defines, because the constructor
     * applies no state.
     */
    private fun handleState(state: Boolean) {
        if (state) {
            mMarkText.setBackgroundResource(R.drawable.shape_18bab5_circle)
            mMarkText.setTextColor(ContextCompat.getColor(context, R.color.white))
        } else {
            mMarkText.setBackgroundResource(R.drawable.shape_f2f2f2_circle)
            mMarkText.setTextColor(ContextCompat.getColor(context, R.color.c993C3E41))
        }
    }

    fun updateState(state: Boolean) {
        this.state = state
        handleState(this.state)
    }
}
