/*
 * A two-step progress indicator made of two VersionSelectItemView markers joined by a divider, all
 * taken from one inflated layout. setData labels the markers "1" and "2" with their descriptions.
 * setProgress marks the steps reached and sets the divider to match.
 */
package egnc.moh.obdetia.nativeLib.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import egnc.moh.obdetia.nativeLib.R

class VersionSelectView : FrameLayout {
    private lateinit var mFirstItemView: VersionSelectItemView
    private lateinit var mDividerView: View
    private lateinit var mSecondItemView: VersionSelectItemView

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
            LayoutInflater.from(context).inflate(R.layout.view_version_select, this, true)
        mDividerView = rootView.findViewById(R.id.tv_divider)
        mFirstItemView = rootView.findViewById(R.id.view_first_item)
        mSecondItemView = rootView.findViewById(R.id.view_second_item)
    }


    fun setData(firstDesc: String, secondDesc: String) {
        mFirstItemView.initData("1", firstDesc)
        mSecondItemView.initData("2", secondDesc)
    }

    /**
     * The first step is always shown as reached. A progress of 2 or more also marks the second
     * step and switches the divider, so 1, 0 or a negative value leaves both in the unreached
     * look, and 5 acts like 2.
     */
    fun setProgress(progress: Int) {
        mFirstItemView.updateState(true)
        mSecondItemView.updateState(progress >= 2)

        updateDivider(progress)

    }

    private fun updateDivider(progress: Int) {
        if (progress >= 2) {
            mDividerView.setBackgroundResource(R.color.cFF18BAB5)
        } else {
            mDividerView.setBackgroundResource(R.color.cFFF2F2F2)
        }
    }

}
