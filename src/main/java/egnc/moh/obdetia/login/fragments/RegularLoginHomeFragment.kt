/*
 * Shows the last signed-in account (avatar and formatted mobile) so the user can continue logging
 * in as that account or start over with a new one. On each resume it re-applies language texts. If
 * a token was passed through newInstance, it asks the view model once for that token's state and
 * shows the returned logout reason in a dialog. Tapping the account asks the view model for the
 * mobile's bind state: an unbound number shows its reason, otherwise goLoginPage picks a login
 * type (0, 1 or 2) and routes to the login-methods page.
 */
package egnc.moh.obdetia.login.fragments

import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.biometric.BiometricManager
import androidx.lifecycle.ViewModelProvider
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SPUtils
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.BiometricPromptUtils
import egnc.moh.base.account.model.Model
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.compone.GlideApp
import egnc.moh.base.config.Constants
import egnc.moh.base.database.login.UserInfo
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.pages.SimpleStateFragment
import egnc.moh.base.utils.CommonUtils
import egnc.moh.obdetia.login.vm.LoginViewModel
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.utils.LanguageSwitcher
import egnc.moh.obdetia.nativeLib.view.SimpleDialog
import egnc.moh.obdetia.view.HelpCenterView

class RegularLoginHomeFragment : SimpleStateFragment() {
    /**
     * Token handed in by newInstance; showReason reads it once and nulls it so later resumes do
     * not query or show the dialog again.
     */
    private var lastToken: String? = null

    private lateinit var btn_switch_account: Button
    private lateinit var cl_user_item: View
    private lateinit var iv_face: ImageView
    private lateinit var tv_user_id: TextView
    private lateinit var lasted_login_tag: TextView
    private lateinit var tv_non_first_login: TextView
    private lateinit var hcv_help_center: HelpCenterView

    private lateinit var model: LoginViewModel

    /**
     * Runs before the views are set up, so the model exists by the time showReason and the
     * listeners use it.
     */
    override fun initDataBeforeView(savedInstanceState: Bundle?) {
        super.initDataBeforeView(savedInstanceState)
        lastToken = arguments?.getString("lastToken")
        // Uses an AndroidViewModelFactory over App.app, with this fragment as the ViewModel scope.
        model = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(App.app as Application)
        ).get(
            LoginViewModel::class.java
        )
    }


    override fun initView() {
        super.initView()
        // isTitleBarEnable is overridden to false below, so this block is skipped here. When it is
        // enabled, the post defers the change until after layout, so the toolbar height used to
        // pull ic_app upward has been measured.
        if (isTitleBarEnable()) {
            val ic_app = findViewById<View>(R.id.ic_app)
            ic_app.post {
                val layoutParams = ic_app.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.topMargin -= viewContainer.toolbar.height
                ic_app.layoutParams = layoutParams
            }
        }
        cl_user_item = findViewById(R.id.cl_user_item)
        iv_face = cl_user_item.findViewById(R.id.iv_face)
        tv_user_id = cl_user_item.findViewById(R.id.tv_user_id)
        lasted_login_tag = cl_user_item.findViewById(R.id.lasted_login_tag)
        tv_non_first_login = findViewById(R.id.tv_non_first_login)
        btn_switch_account = findViewById(R.id.btn_switch_account)
        hcv_help_center = findViewById(R.id.hcv_help_center)
        viewContainer.multiStateView.setMode(0)
        refreshUi()
    }

    /**
     * With no current user the avatar and id views keep their layout defaults; only the texts are
     * refreshed.
     */
    private fun refreshUi() {
        val currentUser = AccountManager.getInstance().getCurrentUser()
        currentUser?.let {
            // The placeholder shows until the profile picture loads, and also when the link is
            // empty.
            GlideApp.with(this).load(it.profilePicLink).placeholder(R.mipmap.face_pic)
                .into(iv_face)
            tv_user_id.text = CommonUtils.mobileEncryptWithFormat(
                it.regionCode,
                it.mobile
            )
        }
        refreshText()
    }

    override fun isTitleBarEnable() = false

    override fun resLayoutId() = R.layout.fragment_number_verify_regular

    override fun onResume() {
        super.onResume()
        // Registers language entry 100; onPause removes the same id, so the two calls must stay
        // paired.
        LanguageSwitcher.addEnter(mActivity, 100)
        // refreshUi is not called here, so a refreshed user shows up in the item only after the
        // next initView or configuration change.
        AccountManager.getInstance().refreshUserData()
        refreshText()
        showReason()
    }

    /**
     * Strings are fetched through ResourceManager on every call rather than set once in XML, so
     * they follow a language switch made while the fragment is paused.
     */
    private fun refreshText() {
        btn_switch_account.text = ResourceManager.getString(mActivity, R.string.new_account)
        lasted_login_tag.text = ResourceManager.getString(mActivity, R.string.lasted_login_tag)
        tv_non_first_login.text = ResourceManager.getString(mActivity, R.string.regular_login_tips)
    }

    /**
     * A null or empty token returns before any request is made.
     */
    private fun showReason() {
        if (TextUtils.isEmpty(lastToken)) {
            return
        }
        // The !! reads the token before it is cleared below; the observer keeps its own request
        // even after lastToken becomes null.
        model.getTokenState(lastToken!!).observe(this, SimpleObserverFactory.wrap(
            {
                if (it.isSuccess) {
                    it.data?.let { reason ->
                        BiometricPromptUtils.clearAuthStatus()
                        showLogoutReasonDialog(reason.title, reason.msgContent)
                    }
                }
            }, true
        )
        )
        lastToken = null
    }

    /**
     * The help center, its language text and the user item are redrawn before the superclass
     * handles the change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        val btn_help_center = findViewById<View>(R.id.btn_help_center)
        HelpCenterView.refreshContent(btn_help_center)
        hcv_help_center.onLanguageChanged()
        refreshUi()
        super.onConfigurationChanged(newConfig)
    }

    /**
     * The content text is also written into tv_content of the custom layout when that layout is
     * inflated. The single OK button's listener does nothing itself. The dialog is shown on the
     * activity's fragment manager under the tag "logout_reason".
     */
    private fun showLogoutReasonDialog(title: String?, content: String?) {
        SimpleDialog.Builder()
            .markResource(-1)
            .title(title)
            .content(content)
            .isSingleOpt(true)
            .customView(R.layout.layout_device_logout,
                object : SimpleDialog.OnCustomViewInflateListener {
                    override fun onCustomViewInflated(v: View, content: String?) {
                        v.findViewById<TextView>(R.id.tv_content).text = content
                    }
                })
            .singleOpt(object : SimpleDialog.SimpleDialogListener {
                override fun onClick() {}
            }, ResourceManager.getString(requireContext(), R.string.ok),
                SimpleDialog.TypeButton.DEFAULT_SOLID
            )
            .build().show(mActivity.supportFragmentManager, "logout_reason")
    }

    override fun onPause() {
        super.onPause()
        LanguageSwitcher.removeEnter(mActivity, 100, false)
    }

    override fun setListener() {
        super.setListener()
        cl_user_item.setOnClickListener {
            checkUserBindState()
        }

        // Opens number verification as a new task cleared to the top, with its title bar enabled
        // and its language entry disabled.
        btn_switch_account.setOnClickListener {
            uploadClickEvent("newAccount", null)
            ARouter.getInstance().build("/main/number_verify")
                .withFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .withBoolean("key_title_enable", true)
                .withBoolean("key_language_entry_disable", true)
                .navigation()
        }
    }

    /**
     * With no current user nothing happens and no loading indicator starts.
     */
    private fun checkUserBindState() {
        AccountManager.getInstance().getCurrentUser()?.let { userInfo ->
            uploadClickEvent(
                "lastLoginUser",
                mutableMapOf("lastLoginUser" to userInfo)
            )
            val userID = userInfo.userId
            val mobile = userInfo.mobile
            val regionCode = userInfo.regionCode
            val handle = mutableMapOf<String, Any?>(
                "userId" to userID,
                "regionCode" to regionCode,
                "mobile" to mobile
            )
            // Paired with stopLoading in the callback, which runs on both success and failure; a
            // failed result only stops the loading.
            startLoading()
            model.getMobileState(handle).observe(this,
                SimpleObserverFactory.wrap({
                    stopLoading()
                    if (it.isSuccess) {
                        val mobileState = it.data
                        // Null data is not treated as unbound: it goes to goLoginPage with a null
                        // method list, so no server filtering applies.
                        if (mobileState != null && mobileState.unbind) {
                            val record: Model.LogoutReason? = mobileState.unbindRecord
                            showLogoutReasonDialog(record?.title, record?.msgContent)
                        } else {
                            goLoginPage(userInfo, mobileState?.loginMethodList)
                        }
                    }
                })
            )
        }
    }

    /**
     * Example: stored "pwd" gives 1. If the server list is ["sms"], which lacks "pwd", the type
     * drops to 0. The biometric check runs only when KEY_ALREADY_OPEN is true, and a final type of
     * 2 is saved back as "biometric".
     */
    private fun goLoginPage(userInfo: UserInfo, loginArray: List<String>?) {
        var lastLoginType = getPrevLoginType()
        val saved =
            SPUtils.getInstance().getBoolean(Constants.KEY_ALREADY_OPEN, false)
        if (saved) {
            lastLoginType = checkPrevLoginTypeByBiometricSetting(lastLoginType)
        }
        if (loginArray != null) {
            if (lastLoginType == 1 && !loginArray.contains("pwd")) {
                lastLoginType = 0
            }
        }
        if (lastLoginType == 2) {
            AccountManager.getInstance().saveLastLoginType("biometric")
        }
        ARouter.getInstance().build("/main/regular_login_methods")
            .withInt("loginType", lastLoginType)
            .navigation()
    }

    /**
     * Maps "pwd" to 1 and "biometric" to 2; any other stored value, including null, gives 0.
     */
    private fun getPrevLoginType(): Int {
        var lastLoginType = 0
        when (AccountManager.getInstance().getLastLoginType()) {
            "pwd" -> {
                lastLoginType = 1
            }
            "biometric" -> {
                lastLoginType = 2
            }
        }
        return lastLoginType
    }

    /**
     * Below API 23 the type is returned unchanged. Example: stored 1, weak biometrics available
     * and an auth record state of 1 gives 2. If biometrics are unavailable or there is no record,
     * a stored 2 falls back to 0. A changed fingerprint also turns 2 into 0.
     */
    private fun checkPrevLoginTypeByBiometricSetting(lastLoginType: Int): Int {
        var lastLoginType1 = lastLoginType
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (BiometricManager.from(mActivity)
                    .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
            ) {
                val currentUser = AccountManager.getInstance().getCurrentUser()
                if (currentUser != null) {
                    val regionCode = currentUser.regionCode
                    val mobile = currentUser.mobile
                    val authRecordState =
                        BiometricPromptUtils.getAuthRecordState(regionCode!!, mobile!!)
                    if (authRecordState == 1) {
                        lastLoginType1 = 2
                    } else if (lastLoginType1 == 2) {
                        lastLoginType1 = 0
                    }
                }
            } else if (lastLoginType1 == 2) {
                lastLoginType1 = 0
            }
            if (BiometricPromptUtils.checkFingerPrintChanged()) {
                if (lastLoginType1 == 2) {
                    lastLoginType1 = 0
                }
            }
        }
        return lastLoginType1
    }

    companion object {
        /**
         * A null token is stored as is, and showReason then skips the request.
         */
        fun newInstance(token: String?): RegularLoginHomeFragment {
            val homeFragment = RegularLoginHomeFragment()
            val bundle = Bundle()
            bundle.putString("lastToken", token)
            homeFragment.arguments = bundle
            return homeFragment
        }
    }
}
