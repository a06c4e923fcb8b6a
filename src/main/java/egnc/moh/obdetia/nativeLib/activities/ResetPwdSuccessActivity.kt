/*
 * Shows the reset-password success screen: a page with a title and a shadow, whose confirm button
 * only shows a short "reset success" toast. ImmersionBar sets a white navigation bar and dark
 * status-bar text.
 */
package egnc.moh.obdetia.nativeLib.activities

import com.welvolor.toast.EvydToast
import com.gyf.immersionbar.ImmersionBar

import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.login.SceneActivity
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.view.SimpleButton

class ResetPwdSuccessActivity : SceneActivity() {

    override fun getLayoutId() = R.layout.activity_reset_success

    override fun setListener() {
        super.setListener()
        findViewById<SimpleButton>(R.id.btn_confirm).setOnClickListener {
            EvydToast.showShort("reset success")
        }
    }

    override fun title(): String = ResourceManager.getString(this, R.string.reset_password)

    override fun hasTitle() = true

    override fun hasShadow() = true

    /**
     * fitsSystemWindows(true) pads the content so it sits below the status bar rather than under
     * it.
     */
    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.white)
            .statusBarColor(R.color.cFFFCFDFF)
            .fitsSystemWindows(true).init()
    }

}
