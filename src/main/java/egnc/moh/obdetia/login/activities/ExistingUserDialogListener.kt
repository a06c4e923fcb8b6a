package egnc.moh.obdetia.login.activities

import egnc.moh.obdetia.nativeLib.view.SimpleDialog

/**
 * The identity is already registered: confirming leaves the register page.
 */
class ExistingUserDialogListener(private val activity: RegisterActivity) : SimpleDialog.SimpleDialogListener {
    override fun onClick() {
        activity.finish()
    }
}
