/*
 * Base for pages that collect user information. Before the view exists, it reads the arguments and
 * calls buildData, keeping the result in data. It also fixes the title text and turns on the
 * shadow.
 */
package egnc.moh.obdetia.login.fragments

import android.os.Bundle
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.pages.SimpleStateFragment
import egnc.moh.obdetia.nativeLib.R

/**
* 填写用户信息的页面抽象类
* */
abstract class InformationFragment<T>:SimpleStateFragment() {
    protected var data: MutableList<T>? = null
    protected var isMain = true

    override fun initDataBeforeView(savedInstanceState: Bundle?) {
        super.initDataBeforeView(savedInstanceState)

        arguments?.let {
            // A missing "owner" key yields false, while null arguments leave isMain at true.
            isMain = it.getBoolean("owner")
        }

        data = buildData()
    }

    override fun title(): String {
        return ResourceManager.getString(mActivity, R.string.title_information)
    }

    override fun hasTitle(): Boolean {
        return true
    }

    override fun hasShadow(): Boolean {
        return true
    }

    abstract fun buildData(): MutableList<T>
}
