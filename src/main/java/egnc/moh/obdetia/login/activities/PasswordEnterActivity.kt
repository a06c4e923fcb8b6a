/*
 * Confirms a password in one of two ways: it checks a family member's password through
 * LoginViewModel, or it logs in by phone and password through AccountManager. initData reads the
 * intent extras and picks a main or member account; initView sets the prompts and the
 * forgot-password link for that case; setListener wires the input, the confirm button,
 * forgot-password and a re-authentication observer. Results come back on three paths: the LiveData
 * from checkMemberPwd, the onLoginStateChange callback, and a "ReAuth_Complete" bus event that
 * relaunches this screen with new-intent extras. A successful member check or newborn password
 * setup posts an Intent on the "Add_member" bus, and onDestroy removes both registered listeners.
 */
package egnc.moh.obdetia.login.activities

import android.app.Application
import android.content.Intent
import android.graphics.Paint
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.SizeUtils
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.EVYDScheme
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.OnLoginStateChangeListener
import egnc.moh.base.account.model.Model
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.config.RouteConstants
import egnc.moh.base.database.login.UserInfo
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.utils.CommonUtils
import egnc.moh.base.view.LoadingButton
import egnc.moh.base.view.MultiStateView
import egnc.moh.base.view.PwdFrameView
import egnc.moh.obdetia.common.gotoH5AuthPage
import egnc.moh.obdetia.login.CheckPwdUtils
import egnc.moh.obdetia.login.FormatUtils
import egnc.moh.obdetia.login.SceneActivity
import egnc.moh.obdetia.login.vm.LoginViewModel
import egnc.moh.obdetia.model.PhoneLogin
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.scheme.LoginNative
import egnc.moh.obdetia.view.ErrorTipsView
import io.flutter.plugin.common.MethodChannel
import java.nio.charset.Charset

/**
 * Open so that subclasses can replace the event-upload hooks, onCheckResult and the re-auth
 * registration; it also acts as its own login-state listener once setListener registers it with
 * AccountManager.
 */
open class PasswordEnterActivity : SceneActivity(), OnLoginStateChangeListener {
    protected lateinit var tv_prompt_ic: TextView
    protected lateinit var tv_prompt: TextView
    protected lateinit var tv_input_title: TextView
    protected lateinit var tv_forgot_pwd: TextView
    protected lateinit var view_pwd_new: PwdFrameView
    protected lateinit var btn_confirm: LoadingButton
    protected lateinit var ll_error_container_pwd: ErrorTipsView
    protected lateinit var loginModel: LoginViewModel
    private var user: UserInfo? = null
    /**
     * Member whose password is checked; it is also passed to the H5 auth page, the password check
     * and the Flutter forget-password event.
     */
    protected lateinit var memberId: String
    /**
     * Set to memberId in initData, but initView switches it to copyMemberId for a member account
     * not opened from a member switch.
     */
    protected lateinit var forgetMemberId: String
    /**
     * Stays -1 when the "from" extra is missing; FROM_MEMBER_SWITCH (3) marks a member switch, and
     * title and the click handler branch on it.
     */
    private var from = -1
    private var accountType = TYPE_ACCOUNT_MAIN
    /**
     * Set from the "isNewborn" extra; when true, forgot-password opens the H5 auth page instead of
     * the normal flow.
     */
    private var isNewborn = false //是否新生儿，忘记密码时跳转H5认证页
    private var isParentVerify = false

    protected fun setUserInfo(user: UserInfo?){
        this.user = user
    }

    protected fun getUserInfo():UserInfo?{
        return user
    }

    /**
     * Example: a member account with from = 3 gets the login title and reports its page id as the
     * main-account page; a member with from = -1 gets access authorisation; any other case, such
     * as a main account, gets verify account.
     */
    override fun title(): String? {
        return if (accountType == TYPE_ACCOUNT_MEMBER && from == FROM_MEMBER_SWITCH) {
            setPageId(RouteConstants.getReportId("/main/password_enter", TYPE_ACCOUNT_MAIN))
            App.app.getString(R.string.login)
        } else if (accountType == TYPE_ACCOUNT_MEMBER && from == -1) {
            App.app.getString(R.string.access_authorisation)
        } else {
            App.app.getString(R.string.verify_account)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_password_enter

    override fun initData() {
        super.initData()
        from = intent.getIntExtra("from", -1)
        isNewborn = intent.getBooleanExtra("isNewborn", false)
        isParentVerify = intent.getBooleanExtra("isParentVerify", false)
        user = intent.getParcelableExtra("data")
        // Requires the "data" extra; owner 1 means the main account, and any other value, for
        // example 0, treats the user as a member.
        accountType = if (user!!.owner != 1) TYPE_ACCOUNT_MEMBER else TYPE_ACCOUNT_MAIN
        // Scoped to this activity, so the same LoginViewModel is reused across configuration
        // changes.
        loginModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(App.app as Application)).get(LoginViewModel::class.java)
        forgetMemberId = user?.memberId ?: ""
        memberId = user?.memberId ?: ""
        realPageName = "verify_account"
        moduleId = "Add member"
    }

    override fun initView() {
        super.initView()
        // Leaves the views unbound when there is no user; setListener then finishes the activity
        // before touching them.
        if (user == null) return
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .init()
        viewContainer.toolbar.setBackgroundColor(-0x30201)
        tv_prompt_ic = findViewById(R.id.tv_prompt_ic)
        tv_prompt = findViewById(R.id.tv_prompt)
        tv_input_title = findViewById(R.id.tv_input_title)
        tv_forgot_pwd = findViewById(R.id.tv_forgot_pwd)
        view_pwd_new = findViewById(R.id.view_pwd_new)
        btn_confirm = findViewById(R.id.btn_confirm)
        ll_error_container_pwd = findViewById(R.id.ll_error_container_pwd)
        tv_prompt_ic.text = ResourceManager.getString(this, R.string.password_enter_prompt_top)
        tv_prompt.text = ResourceManager.getString(this, R.string.password_enter_prompt_main)
        // Only the main account and the member-switch case show the underlined forgot-password
        // link; an added member gets the add-member prompt and no link from this block.
        when (accountType) {
            TYPE_ACCOUNT_MAIN -> {
                tv_prompt.text = ResourceManager.getString(this, R.string.password_enter_prompt_main)
                tv_prompt_ic.visibility = View.GONE
                forgetMemberId = user?.memberId ?: ""
                (tv_prompt.layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, SizeUtils.dp2px(0f), 0, 0)
                tv_forgot_pwd.visibility = View.VISIBLE
                tv_forgot_pwd.paintFlags = tv_forgot_pwd.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                tv_forgot_pwd.text = ResourceManager.getString(this, R.string.forgot)
            }
            TYPE_ACCOUNT_MEMBER -> if (from == FROM_MEMBER_SWITCH) {
                tv_prompt_ic.visibility = View.VISIBLE
                (tv_prompt.layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, SizeUtils.dp2px(16f), 0, 0)
                val type = FormatUtils.formatType(this, user?.idType)
                val mobile = CommonUtils.mobileEncryptWithFormat(user?.regionCode, user?.mobile)
                // Fills the top prompt with the formatted ID type, the ID number (empty if null)
                // and the mobile masked by CommonUtils.
                tv_prompt_ic.text = ResourceManager.getString(this, R.string.password_enter_prompt_top, type, user?.idNumber ?: "", mobile)
                forgetMemberId = user?.memberId ?: ""
                tv_forgot_pwd.visibility = View.VISIBLE
                tv_forgot_pwd.paintFlags = tv_forgot_pwd.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                tv_forgot_pwd.text = ResourceManager.getString(this, R.string.forgot)
            } else {
                FormatUtils.formatType(this, user?.idType)
                tv_prompt.text = ResourceManager.getString(this, R.string.password_enter_prompt_add_member)
                tv_prompt_ic.visibility = View.GONE
                forgetMemberId = user?.copyMemberId ?: ""
                (tv_prompt.layoutParams as ViewGroup.MarginLayoutParams).setMargins(0, SizeUtils.dp2px(0f), 0, 0)
            }
            else -> {
                tv_forgot_pwd.visibility = View.VISIBLE
                tv_forgot_pwd.paintFlags = tv_forgot_pwd.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                tv_forgot_pwd.text = ResourceManager.getString(this, R.string.forgot)
            }
        }
        // These texts are set after the branch, so they apply to every account type.
        tv_input_title.text = ResourceManager.getString(this, R.string.password)
        btn_confirm.setText(ResourceManager.getString(this, R.string.confirm))
        view_pwd_new.setHint(ResourceManager.getString(this, R.string.hint_pwd_enter))
    }

    override fun setListener() {
        super.setListener()
        if (user == null) {
            finish()
            return
        }
        AccountManager.getInstance().addOnLoginStateChangeListener(this)
        // Any edit clears the shown error, and confirm stays enabled only while the text is
        // non-empty.
        view_pwd_new.onChangeText { hideError()
            btn_confirm.setEnable(!TextUtils.isEmpty(it))
        }
        btn_confirm.setOnClickListener {
            // Trimmed, so surrounding spaces are never sent as part of the password.
            val pwd = view_pwd_new.text.toString().trim()
            btn_confirm.startLoading()
            // Takes the member password-check path only for a member account that did not come
            // from a switch and has a negative scene; every other case falls through to a phone
            // login.
            if (accountType == TYPE_ACCOUNT_MEMBER && from != FROM_MEMBER_SWITCH && scene < 0) {
                val param = mutableMapOf<String, Any?>()
                param["type"] = "check_pwd"
                param["memberId"] = user?.memberId
                try {
                    val utf8 = Charset.forName("utf-8")
                    // Encrypts the UTF-8 password with the embedded RSA public key using PKCS#1
                    // v1.5 padding and sends it as Base64 without line breaks. The key is 512-bit,
                    // so a password over 64 - 11 = 53 bytes fails; the 1024 given only sets the
                    // block length EncryptUtils would split at.
                    val pwdEncByte =
                        EncryptUtils.encryptRSA(pwd.toByteArray(utf8), Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAOHyzVUN1Jh3x+7mgCdQDdniWcg0NE2YBS4NTU5Fve5XFAQTA4SvaXF7Wd4fpUp5vHNv9xISOQa1/VSN5+XIk58CAwEAAQ==", Base64.NO_WRAP), 1024, "RSA/ECB/PKCS1Padding")
                    val pwdEncBase64String = Base64.encodeToString(pwdEncByte, Base64.NO_WRAP)
                    param["oldPwd"] = pwdEncBase64String
                } catch (e: Exception) {
                    e.printStackTrace()
                    btn_confirm.stopLoading()
                    showError(e.message)
                    return@setOnClickListener
                }
                loginModel.checkMemberPwd(param).observe(this, SimpleObserverFactory.wrap({ response ->
                    uploadResponseEvent("confirm", mutableMapOf("form" to param - "oldPwd"), response)
                    hideError()
                    btn_confirm.stopLoading()
                    if (response.isSuccess) {
                        // A successful response still carries a Boolean verdict; false shows the
                        // server message as a wrong password.
                        if (response.data as Boolean) {
                            EvydLog.d("Add_member_bus_track","PasswordEnterActivity_onCheckResult-call2-->post",null)
                            onCheckResult()
                        } else showError(response.msg)
                    } else {
                        // A 401 logs the account out instead of showing an error.
                        if(response.code == 401){
                            AccountManager.getInstance().logout()
                        } else {
                            showError(response.msg)
                        }
                    }
                }, true))

                // Uploaded as soon as the request starts, without waiting for the response.
                uploadConfirmEvent(param)
            } else {
                // Anonymous subclass so the login is tagged with dom id "confirm"; its outcome
                // arrives later in onLoginStateChange, which stops the spinner.
                val param = object : PhoneLogin(
                        "pwd", user?.regionCode, user?.mobile, pwd,
                        scene
                ) {
                    override fun getDomId(): String {
                        return "confirm"
                    }
                }
                AccountManager.getInstance().login(param)
                // Removes "loginParam" from the tracked form so the login payload is not uploaded.
                uploadClickEvent("confirm", mutableMapOf("form" to param.params - "loginParam"))
            }
        }
        tv_forgot_pwd.setOnClickListener {
            uploadForgotEvent()
            if (isNewborn) {
                gotoH5AuthPage(this, memberId, "pwd-input", "PasswordEnterActivity")
            } else {
                onNormalForgotPwd()
            }
        }
        registerReAuthCompleteObserver()
    }

    protected open fun uploadConfirmEvent(param: Map<String, Any?>) {
        uploadClickEvent("confirm", mutableMapOf("form" to param - "oldPwd"))
    }

    protected open fun uploadForgotEvent() {
        uploadClickEvent("forget", null)
    }

    /**
     * 注册二次认证完成事件观察者
     */
    protected open fun registerReAuthCompleteObserver() {
        // Bound to this activity's lifecycle; onDestroy also removes it explicitly in case the
        // event never arrives.
        LiveEventBus.get("ReAuth_Complete", Boolean::class.java)
                .observe(this, mReAuthCompleteObserver)
    }

    /**
     * 二次认证完成观察者
     */
    private val mReAuthCompleteObserver = object : Observer<Boolean> {
        // Removes itself first so one completion is handled only once, then relaunches this route
        // carrying type 100 and the result.
        override fun onChanged(reAuthResult: Boolean) {
            EvydLog.d(LOG_TAG, "ReAuth_Complete with result:$reAuthResult")
            LiveEventBus.get("ReAuth_Complete", Boolean::class.java)
                .removeObserver(this)
            clearActivityStack(NEW_INTENT_TYPE_NEWBORN_REAUTH_COMPLETE, reAuthResult)
        }
    }

    /**
     * Only posts status 1 and the memberId on "Add_member" for the listening screen; it does not
     * close this activity.
     */
    protected open fun onCheckResult() {
        val data = Intent()
        data.putExtra("status", 1)
        data.putExtra("memberId", user?.memberId)
        LiveEventBus.get<Any>("Add_member").post(data)
        EvydLog.d("Add_member_bus_track","PasswordEnterActivity_onCheckResult-->post",null)
    }

    /**
     * 清除栈内Activity
     */
    private fun clearActivityStack(type: Int, result: Boolean) {
        // 跳转到当前页面，并清除栈内其他页面
        EvydLog.d(LOG_TAG, "clearActivityStack type:$type-----result:$result")
        // Navigates to this screen's own route; the extras are read back in onNewIntent rather
        // than in initData.
        ARouter.getInstance().build("/main/password_enter")
                .withInt(NEW_INTENT_TYPE_KEY, type)
                .withBoolean(NEW_INTENT_RESULT_KEY, result)
                .navigation()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Missing extras default to 0 and false, so new intents without them open nothing.
        val type = intent?.getIntExtra(NEW_INTENT_TYPE_KEY, 0)?:0
        val result = intent?.getBooleanExtra(NEW_INTENT_RESULT_KEY, false)?:false
        EvydLog.d(LOG_TAG, "onNewIntent--->type:$type-----result:$result")
        // 二次认证完成后打开Flutter中的设置密码页面
        if (type == NEW_INTENT_TYPE_NEWBORN_REAUTH_COMPLETE && result) {
            openFlutterSetPwdPage()
        }
    }

    /**
     * 打开Flutter中的设置密码页面
     */
    private fun openFlutterSetPwdPage() {
        EvydLog.d(LOG_TAG, "openFlutterSetPwdPage")
        // The callback receives true when the password was set; it then finishes the activities
        // above this one, posts status 1 on "Add_member" and finishes this screen.
        LoginNative.getInstance().openPasswordPage(false, "set_newborn_pwd", "",
            "identity", "", null, 0,
            "", false) {
            if (it) {
                ActivityUtils.finishToActivity(this, false)
                val data = Intent()
                data.putExtra("status", 1)
                data.putExtra("memberId", getUserInfo()?.memberId)
                LiveEventBus.get<Any>("Add_member").post(data)
                EvydLog.d(LOG_TAG, "post Add_member with status=1")
                EvydLog.d("Add_member_bus_track","PasswordEnterActivity_openFlutterSetPwdPage-->post",null)
                finish()
            }
        }
    }

    private fun onNormalForgotPwd() {
        // The first two callbacks switch the page between its loading and content states around
        // the check; the third sends "memberForgetPwd" with memberId to Flutter, and its result
        // handlers do nothing.
        CheckPwdUtils.checkPwd(loginModel, this, supportFragmentManager, this, user?.regionCode, user?.mobile, memberId, true, {
            viewContainer.multiStateView.setMode(0)
            viewContainer.multiStateView.setViewState(MultiStateView.ViewState.LOADING)
        }, {
            viewContainer.multiStateView.setViewState(MultiStateView.ViewState.CONTENT)
        }, {
            EVYDScheme.getInstance().callFlutterEvent("memberForgetPwd", mapOf("memberId" to memberId), object : MethodChannel.Result {
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {

                }
                override fun notImplemented() {

                }
                override fun success(result: Any?) {

                }

            })
        })
    }

    private fun showError(msg: String?) {
        // A null message leaves the error state as it is, so a failure without text shows no
        // message.
        if (msg != null) {
            view_pwd_new.isShowError(true)
            ll_error_container_pwd.visibility = View.VISIBLE
            ll_error_container_pwd.setText(msg)
        }
    }

    private fun hideError() {
        ll_error_container_pwd.visibility = View.GONE
        view_pwd_new.isShowError(false)
    }

    /**
     * Every callback stops the spinner; "FAILED" shows errorMsg, any other status hides the error,
     * and null data changes nothing else.
     */
    override fun onLoginStateChange(data: Model.UserData?) {
        btn_confirm.stopLoading()
        if (data != null) {
            when (data.loginStatus) {
                "FAILED" -> {
                    showError(data.errorMsg)
                }
                else -> {
                    hideError()
                }
            }
        }
    }

    override fun hasTitle(): Boolean {
        return true
    }

    override fun hasShadow(): Boolean {
        return true
    }

    /**
     * Unregisters from AccountManager, which setListener registered, so the manager no longer
     * calls back into this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        AccountManager.getInstance().removeOnLoginStateChangeListener(this)
        LiveEventBus.get("ReAuth_Complete", Boolean::class.java)
            .removeObserver(mReAuthCompleteObserver)
    }

    companion object {
        const val LOG_TAG = "PasswordEnterActivity_LOG"
        const val TYPE_ACCOUNT_MAIN = 1
        const val TYPE_ACCOUNT_MEMBER = 2
        const val FROM_MEMBER_SWITCH = 3
        const val IS_MEMBER_FORGET_PWD = "isMemberForgetPwd"
        const val NEW_INTENT_TYPE_KEY = "new_intent_type"
        const val NEW_INTENT_RESULT_KEY = "new_intent_result"
        /**
         * Sent with NEW_INTENT_TYPE_KEY by clearActivityStack; onNewIntent opens the Flutter
         * set-password page only for this type with a true result.
         */
        const val NEW_INTENT_TYPE_NEWBORN_REAUTH_COMPLETE = 100
    }
}
