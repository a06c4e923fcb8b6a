/*
 * Offers to turn on biometric login right after a login, then continues to the home page. initView
 * reads the current user's region code and mobile, asks the device whether a weak biometric can
 * authenticate, and reads the stored auth record for that user. When all of these allow it, it
 * opens the biometric page for a result; otherwise it goes home at once. onActivityResult stores
 * the record when the user succeeds, and goes home either way. goHome is the single exit, and it
 * closes this page.
 */
package egnc.moh.obdetia.login.activities

import android.app.Activity
import android.content.Intent
import androidx.biometric.BiometricManager
import com.alibaba.android.arouter.launcher.ARouter
import com.welvolor.mobile.scheme.scheme.Router
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.BiometricPromptUtils
import egnc.moh.base.pages.EmptyActivity

/**
 * Shown on the way home after a login (/main/page_inspect_biometric): when the device has a
 * biometric and the account has not turned biometric login on, offers to turn it on; then goes
 * home.
 */
class InspectBiometricAuthActivity : EmptyActivity() {

    override fun getLayoutId(): Int = 0

    override fun initView() {
        super.initView()
        val user = AccountManager.getInstance().getCurrentUser()
        val regionCode = user?.regionCode
        val mobile = user?.mobile
        // canAuthenticate returns BIOMETRIC_SUCCESS only when biometric hardware is present and
        // enrolled, so a device with nothing enrolled skips the offer.
        val available = BiometricManager.from(this)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
        // 1 is the state that onActivityResult writes on success, so a user who already has it on
        // is not asked again. A missing region code or mobile also goes straight home.
        if (available && regionCode != null && mobile != null &&
            BiometricPromptUtils.getAuthRecordState(regionCode, mobile) != 1
        ) {
            // The request code routes the result back to onActivityResult.
            ARouter.getInstance().build("/main/biometric_recognize")
                .withBoolean("isSync", true)
                .navigation(this, AccountManager.REQUEST_CODE_BIOMETRIC_RECOGNIZE)
        } else {
            goHome()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request are left to the superclass, and this page stays open.
        if (requestCode != AccountManager.REQUEST_CODE_BIOMETRIC_RECOGNIZE) return
        val user = AccountManager.getInstance().getCurrentUser()
        // A missing auth_status reads as -1, so only an explicit 0 together with RESULT_OK stores
        // the record. Cancelling still goes home.
        if (resultCode == Activity.RESULT_OK && data?.getIntExtra("auth_status", -1) == 0 &&
            user?.regionCode != null && user.mobile != null
        ) {
            BiometricPromptUtils.setAuthRecord(user.regionCode!!, user.mobile!!, 1)
        }
        goHome()
    }

    private fun goHome() {
        // finish removes this page, so Back from home does not return here.
        Router.getInstance().handle(Router.getProtocol()?.protocol + "://ui/home", null)
        finish()
    }
}
