/*
 * Logs the current account back in by biometrics. initView shows the stored user's formatted
 * mobile number, and the login prompt opens 100 ms after each resume or at once when the login
 * button is tapped. A successful prompt switches the screen to loading and sends a biometric
 * PhoneLogin through AccountManager. The answer arrives in onLoginStateChange, which is registered
 * in onResume and removed in onPause, so results are received only while the fragment is resumed.
 * Before opening a prompt, safeCallBiometric checks the child fragment manager so a second prompt
 * is not stacked on one already attached.
 */
package egnc.moh.obdetia.login.fragments

import android.content.Intent
import android.os.Build
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.biometric.BiometricFragment
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentManager
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.ToastUtils
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.BiometricPromptUtils
import egnc.moh.base.account.CryptographyManager
import egnc.moh.base.account.OnLoginStateChangeListener
import egnc.moh.base.account.model.Model
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.config.Constants
import egnc.moh.base.pages.SimpleStateFragment
import egnc.moh.base.utils.CommonUtils
import egnc.moh.base.view.LoadingButton
import egnc.moh.base.view.MultiStateView
import egnc.moh.obdetia.compone.HelpCenterClickListener
import egnc.moh.obdetia.login.activities.RegularLoginActivity
import egnc.moh.obdetia.model.PhoneLogin
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.view.HelpCenterView

class RegularLoginBiometricRecognizeFragment : SimpleStateFragment(), OnLoginStateChangeListener {
    
    private lateinit var btn_switch_login_via: Button
    private lateinit var tv_user_id: TextView
    private lateinit var iv_icon: ImageView
    private lateinit var btn_login: LoadingButton
    private lateinit var hcv_help_center: HelpCenterView
    
    /**
     * All lateinit views are bound here, and setListener dereferences them, so initView must run
     * before setListener or the first access throws.
     */
    override fun initView() {
        super.initView()
        btn_switch_login_via = findViewById(R.id.btn_switch_login_via) as Button
        tv_user_id = findViewById(R.id.tv_user_id) as TextView
        iv_icon = findViewById(R.id.iv_icon) as ImageView
        btn_login = findViewById(R.id.btn_login) as LoadingButton
        
        val currentUser = AccountManager.getInstance().getCurrentUser()
        // With no current user, the text view keeps whatever its layout defines.
        if (currentUser != null) {
            val mobileContent = ResourceManager.getString(mActivity, R.string.biometric_user_id_content_regular, CommonUtils.mobileEncryptWithFormat(currentUser.regionCode, currentUser.mobile))
            tv_user_id.setText(mobileContent)
        }
        
        btn_switch_login_via.setText(ResourceManager.getString(mActivity, R.string.switch_method))
        btn_login.setText(ResourceManager.getString(mActivity, R.string.login_biometric_recognize))
        hcv_help_center = findViewById(R.id.hcv_help_center) as HelpCenterView
    }
    
    override fun setListener() {
        super.setListener()
        btn_switch_login_via.setOnClickListener {
            (mActivity as RegularLoginActivity).setUploadBySelf(false)
            // Opens the login-method chooser for result with request code 1100 and no animation,
            // passing "touchid" as the method being left.
            ARouter.getInstance().build("/main/login_ways")
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .withString(
                    "loginMethod", "touchid"
                ).navigation(mActivity, 1100)
        }
        hcv_help_center.setOnClickListener {
            uploadClickEvent("helpCenter", mutableMapOf("loginMethod" to "touchid"))
            HelpCenterClickListener(false).onClick(it)
        }
        btn_login.setOnClickListener {
            uploadClickEvent("enable", mutableMapOf("loginMethod" to "touchid"))
            // A non-positive delay makes safeCallBiometric call the prompt synchronously instead
            // of posting it.
            safeCallBiometric(-1)
        }
    }
    
    private fun callBiometric() {
        // The success callback ignores the authentication result and reads the current user again
        // at that moment, so mobile and regionCode are sent as null if the account was cleared
        // meanwhile.
        val biometricPrompt = BiometricPromptUtils.createBiometricPrompt(this, { result ->
            startLoading()
            val currentUser = AccountManager.getInstance().getCurrentUser()
            val mobile = if (currentUser == null) null else currentUser.mobile
            val regionCode = if (currentUser == null) null else currentUser.regionCode
            val phoneLogin = PhoneLogin("biometric", regionCode, mobile, DeviceUtils.getUniqueDeviceId(), 0)
            AccountManager.getInstance().login(phoneLogin)
        }, { errorCode ->
            BiometricPromptUtils.defaultPromptError(mActivity, errorCode)
        })
        val promptInfo = BiometricPromptUtils.createPromptInfo(mActivity)
        // The keystore-backed cipher is only attempted from API 23 up; older devices always get a
        // prompt without a CryptoObject.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val cipher = CryptographyManager().getInitializedCipherForEncryption(Constants.KEY_ALIAS)
                biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
            } catch (e: KeyPermanentlyInvalidatedException) {
                // The stored key was invalidated by a biometric change, so biometric login is not offered.
                ToastUtils.showShort(e.message)
            } catch (e: Exception) {
                // Any other failure while preparing the cipher still shows the prompt, just
                // without a CryptoObject.
                biometricPrompt.authenticate(promptInfo)
            }
        } else {
            biometricPrompt.authenticate(promptInfo)
        }
    }
    
    /**
     * Returns the [BiometricFragment] that [BiometricPrompt] has attached to the given
     * manager, or null if there is none.
     */
    private fun findBiometricFragment(manager: FragmentManager): BiometricFragment? {
        return manager.findFragmentByTag("androidx.biometric.BiometricFragment") as BiometricFragment?
    }
    
    override fun startLoading() {
        // Puts the container's MultiStateView into LOADING; hideLoading restores CONTENT when the
        // next login state change arrives.
        viewContainer.multiStateView.setMode(0)
        viewContainer.multiStateView.viewState = MultiStateView.ViewState.LOADING
    }
    
    override fun onResume() {
        super.onResume()
        AccountManager.getInstance().addOnLoginStateChangeListener(this)
        // Posting with a 100 ms delay on the main handler defers the prompt until after the resume
        // pass. The fragment check runs now, so an already attached prompt means nothing is
        // posted.
        safeCallBiometric(100)
    }
    
    private fun safeCallBiometric(delay: Long) {
        val fragment: BiometricFragment? = findBiometricFragment(childFragmentManager)
        // A detached BiometricFragment counts as absent. If one is found and attached, the call
        // does nothing, so repeated taps while a prompt is up are ignored.
        if (fragment == null || fragment.isDetached) {
            if (delay > 0) {
                ThreadUtils.getMainHandler().postDelayed({ callBiometric() }, delay)
            } else {
                callBiometric()
            }
        }
    }
    
    override fun onPause() {
        super.onPause()
        AccountManager.getInstance().removeOnLoginStateChangeListener(this)
    }
    
    override fun onLoginStateChange(login: Model.UserData?) {
        // Loading is cleared for every callback, including a null one, before the status is
        // inspected.
        hideLoading()
        if (login != null) {
            val loginStatus = login.loginStatus
            // Only FAILED and GO_CERTIFY are handled here; any other status just returns the
            // screen to its content state.
            if ("FAILED" == loginStatus) {
                ToastUtils.showShort(login.errorMsg)
            } else if ("GO_CERTIFY" == loginStatus) {
                val userInfo = login.getUserInfo()
                ARouter.getInstance().build("/main/obdetiaAuthenticationEntry")
                    .withString("memberId", userInfo?.memberId)
                    .navigation()
            }
        }
    }
    
    private fun hideLoading() {
        viewContainer.multiStateView.viewState = MultiStateView.ViewState.CONTENT
    }
    
    override fun resLayoutId(): Int {
        return R.layout.fragment_biometric_recognize
    }
    
    /**
     * The base class receives iv_icon as the view whose margin it adjusts.
     */
    override fun adjustMarginId(): Int {
        return R.id.iv_icon
    }
}
