/*
 * On click, opens the "/main/page_auth_passport" route carrying the activity intent's extras; if
 * the intent has no extras, nothing happens.
 */
package egnc.moh.obdetia.nativeLib.activities

import com.alibaba.android.arouter.launcher.ARouter
import egnc.moh.obdetia.nativeLib.view.SimpleDialog

class PassportNavigationListener(private val activity: OCRRecognitionActivity) : SimpleDialog.SimpleDialogListener {
    override fun onClick() {
        activity.intent.extras?.let {
            ARouter.getInstance().build("/main/page_auth_passport").with(it).navigation()
        }
    }
}
