/*
 * Runs a phone-number login screen with two modes, verification code (the default) and password,
 * toggled by an animated horizontal slide. Country and phone come from the fragment arguments in
 * initData, which must run before initView builds the label and immediately requests a code. A
 * code request passes a YiDun check, calls LoginViewModel.sendCode and, when the reply data is
 * "true", starts a countdown that locks the send button. The login button hands a PhoneLogin to
 * AccountManager, and the outcome arrives later through onLoginStateChange, which shows errors or
 * navigates. The current mode lives in isVc, which is saved across recreation and read by most
 * handlers.
 */
package egnc.moh.obdetia.login.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.KeyboardUtils
import com.gyf.immersionbar.ImmersionBar
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.OnLoginStateChangeListener
import egnc.moh.base.account.model.Model
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.makeLinks
import egnc.moh.base.model.BaseBean
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.pages.LogActionActivity
import egnc.moh.base.pages.SimpleStateFragment
import egnc.moh.base.view.LoadingButton
import egnc.moh.base.view.MultiStateView
import egnc.moh.obdetia.login.CheckPwdUtils
import egnc.moh.obdetia.login.YiDun
import egnc.moh.obdetia.login.vm.LoginViewModel
import egnc.moh.obdetia.model.PhoneLogin
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.model.CountryCodeModel
import egnc.moh.obdetia.view.ErrorTipsView
import java.util.Locale
import kotlin.math.roundToInt

class LoginFragment : SimpleStateFragment(), OnLoginStateChangeListener,
    KeyboardUtils.OnSoftInputChangedListener {
    /**
     * invoke lets callers write LoginFragment(phone, model); the "phone_key" and
     * "country_code_result" keys must match the ones read back in initData.
     */
    companion object {
        const val TAG = "LoginFragment"
        /**
         * SUM_TIME is the CountDownTimer length in milliseconds; INTER_TIME is both the tick
         * interval and the divisor that turns the remaining milliseconds into the seconds shown on
         * btn_send.
         */
        const val SUM_TIME = 59300L
        const val INTER_TIME = 1000L
        operator fun invoke(phone: String, model: CountryCodeModel): LoginFragment {
            val args = Bundle().apply {
                putString("phone_key", phone)
                putParcelable("country_code_result", model)
            }
            return LoginFragment().apply {
                arguments = args
            }
        }
    }

    /**
     * Both are filled from the arguments in initData; reading either before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var country: CountryCodeModel
    lateinit var phone: String

    private lateinit var tv_lable: TextView
    private lateinit var tv_phone: TextView
    private lateinit var et_verify_code: EditText
    private lateinit var et_password: EditText
    private lateinit var cb_paint_pwd: CheckBox
    private lateinit var iv_clear_pwd: ImageView
    private lateinit var btn_send: Button
    private lateinit var btn_login: LoadingButton
    private lateinit var v_under_line_input_vc: View
    private lateinit var v_under_line_input_pwd: View
    private lateinit var ll_error_container_vc: ErrorTipsView
    private lateinit var ll_error_container_pwd: ErrorTipsView
    lateinit var btn_switch_login_via: LoadingButton
    private lateinit var vp_container: FrameLayout
    private lateinit var ll_input_vc: View
    private lateinit var ll_input_pwd: View
    private lateinit var tv_forgot_pwd: TextView
    /**
     * Scoped to this fragment through ViewModelProvider(this, ...), and shared by sendVerifyCode
     * and both CheckPwdUtils.checkPwd calls.
     */
    private lateinit var loginViewModel: LoginViewModel


    @Suppress("DEPRECATION")
    private val timer = object : CountDownTimer(SUM_TIME, INTER_TIME) {
        override fun onTick(millisUntilFinished: Long) {
            mActivity?.let {
                // The remaining seconds are rounded, so a tick with 58300 ms left gives 58.3,
                // shown as 58.
                val format = ResourceManager.getString(
                    it,
                    R.string.resend,
                    (millisUntilFinished / INTER_TIME.toDouble()).roundToInt()
                )
                val no_format = ResourceManager.getString(it, R.string.resend_no_format)
                btn_send.text = format
                // makeLinks runs on every tick because the text was just replaced; it gets the
                // resend_no_format string, colorLink and no underline.
                btn_send.makeLinks(
                    arrayOf(no_format to null),
                    underlineText = false,
                    colorLink = 0xFF9D9EA0
                )
            }
        }

        // isCounting is cleared before the isAdded check, so a later startCountDown is not blocked
        // even when the fragment is gone; only an attached fragment restores the button and
        // empties the code field.
        override fun onFinish() {
            isCounting = false
            if (!this@LoginFragment.isAdded) return
            reset()
            et_verify_code.setText("")
        }

    }
    /**
     * Guards startCountDown so that a second request while the timer runs does not restart it;
     * reset and onFinish clear it.
     */
    private var isCounting = false
    /**
     * Used only for the code-to-password slide; the reverse slide builds a new AnimatorSet each
     * time, so only this one is cancelled in onDetach.
     */
    private val oa = AnimatorSet()
    /**
     * true means code mode. It starts true, is restored in onActivityCreated and is flipped only
     * by toggleUi.
     */
    private var isVc = true
    /**
     * Puts btn_send back in its clickable "send code" state; called from onFinish and
     * resetCounting.
     */
    fun reset() {
        isCounting = false
        btn_send.text = ResourceManager.getString(mActivity, R.string.send_code)
        btn_send.isClickable = true
        btn_send.isEnabled = true
        btn_send.setTextColor(Color.parseColor("#ff18bab5"))
    }

    /**
     * The view passed in (btn_send from handleResult) stays disabled until reset re-enables it;
     * with the default null, no view is disabled.
     */
    private fun startCountDown(view: View? = null) {
        if (isCounting) return
        view?.isClickable = false
        view?.isEnabled = false
        isCounting = true
        timer.start()
    }

    /**
     * The casts throw if either argument is missing. An empty phone finishes the activity and
     * returns before loginViewModel is created.
     */
    override fun initData() {
        super.initData()
        country = arguments?.getParcelable<CountryCodeModel>("country_code_result") as CountryCodeModel
        phone = arguments?.getString("phone_key") as String
        if (TextUtils.isEmpty(phone)) {
            activity?.finish()
            return
        }
        loginViewModel = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(App.app)
        ).get(LoginViewModel::class.java)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isVc", isVc)
    }

    /**
     * isVc is restored before super runs, so it already holds the saved mode during the base
     * class's handling. A null bundle means a fresh start, so code mode is used.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        isVc = savedInstanceState?.getBoolean("isVc") ?: true
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Binds every view the listeners rely on, so it must finish before setListener touches those
     * fields.
     */
    override fun initView() {
        super.initView()
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .init()

        tv_lable = findViewById(R.id.tv_label)
        tv_phone = findViewById(R.id.tv_phone)
        et_verify_code = findViewById(R.id.et_verify_code)
        et_password = findViewById(R.id.et_pwd)
        btn_login = findViewById(R.id.btn_login)
        v_under_line_input_vc = findViewById(R.id.v_under_line_input_vc)
        v_under_line_input_pwd = findViewById(R.id.v_under_line_input_pwd)
        ll_error_container_vc = findViewById(R.id.ll_error_container_vc)
        ll_error_container_pwd = findViewById(R.id.ll_error_container_pwd)
        btn_switch_login_via = findViewById(R.id.btn_switch_login_via)
        tv_forgot_pwd = findViewById(R.id.tv_forgot_pwd)
        cb_paint_pwd = findViewById(R.id.cb_paint_pwd)
        iv_clear_pwd = findViewById(R.id.iv_clear_pwd)
        btn_send = findViewById(egnc.moh.obdetia.R.id.btn_send)
        vp_container = findViewById(R.id.vp_container)
        ll_input_vc = findViewById(R.id.ll_input_vc)
        ll_input_pwd = findViewById(R.id.ll_input_pwd)
        // Builds the label as code, '+', regionCode and then upper-cases it; for example code "eg"
        // with regionCode "20" shows "EG+20".
        tv_lable.text = StringBuilder().append(country.code).append('+').append(country.regionCode)
            .toString().uppercase(Locale.ROOT)
        tv_phone.text = phone
        et_verify_code.hint = ResourceManager.getString(mActivity, R.string.verification_code)
        btn_send.text = ResourceManager.getString(mActivity, R.string.send_code)
        et_password.hint = ResourceManager.getString(mActivity, R.string.password_hint)
        // Posted so the toolbar has been measured. The icon's top margin then shrinks by the
        // toolbar height, which pulls the icon up under the title bar.
        if (isTitleBarEnable()) {
            val icApp = findViewById<View>(R.id.ic_app)
            icApp.post {
                val params = icApp.layoutParams as ViewGroup.MarginLayoutParams
                params.topMargin -= viewContainer.toolbar.height
                icApp.layoutParams = params
            }
        }
        // A code request starts as soon as the view is built, with no tap needed.
        sendVerifyCode()
    }

    /**
     * Registers this fragment for login results; onDestroy removes the same listener.
     */
    override fun setListener() {
        AccountManager.getInstance().addOnLoginStateChangeListener(this)

        btn_send.setOnClickListener {
            uploadClickEvent("sendCode", null)
            sendVerifyCode()
        }
        et_verify_code.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                hideError(ll_error_container_vc, v_under_line_input_vc)
            }

            override fun afterTextChanged(s: Editable?) {
                // Login is enabled only from six characters, so "12345" keeps it disabled and
                // "123456" enables it.
                btn_login.setEnable(!TextUtils.isEmpty(s) && s.toString().length >= 6)
            }
        })
        // Both fields share btn_login, so gaining focus recomputes its enabled state from the
        // focused field's own rule.
        et_verify_code.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                et_verify_code.let {
                    btn_login.setEnable(!TextUtils.isEmpty(it.text) && it.text.toString().length >= 6)
                }
            }
        }
        et_password.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                hideError(ll_error_container_pwd, v_under_line_input_pwd)
            }

            override fun afterTextChanged(s: Editable?) {
                // Passwords need at least eight characters. The clear icon appears only while the
                // field has text.
                btn_login.setEnable(!TextUtils.isEmpty(s) && s.toString().length >= 8)
                if (TextUtils.isEmpty(s)) {
                    iv_clear_pwd.visibility = View.GONE
                } else {
                    iv_clear_pwd.visibility = View.VISIBLE
                }
            }
        })
        et_password.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                et_password.let {
                    btn_login.setEnable(!TextUtils.isEmpty(it.text) && it.text.toString().length >= 8)
                }
            }
        }
        // Drives onSoftInputChanged, which shows the password cursor and clear icon only while the
        // keyboard is open.
        KeyboardUtils.registerSoftInputChangedListener(mActivity, this)
        // The field and PhoneLogin type follow isVc: "vcode" with 1 for code mode, "pwd" with 2
        // for password mode. The button keeps loading until onLoginStateChange stops it.
        btn_login.setOnClickListener {
            val editText = if (isVc) {
                et_verify_code
            } else {
                et_password
            }
            KeyboardUtils.hideSoftInput(editText)
            val login = if (isVc) {
                //登录参数
                object : PhoneLogin(
                    "vcode", country.regionCode, phone,
                    et_verify_code.text.toString(), 1
                ) {
                    override fun getDomId() = "login"
                }
            } else {
                object : PhoneLogin(
                    "pwd", country.regionCode, phone,
                    et_password.text.toString(), 2
                ) {
                    override fun getDomId() = "login"
                }
            }
            btn_login.startLoading()
            AccountManager.getInstance().login(login)
            // The logged form is login.params with the "loginParam" entry removed by Map.minus, so
            // that entry is left out of the event.
            uploadClickEvent("login", mutableMapOf("form" to login.params - "loginParam"))
        }
        // Leaving code mode goes through CheckPwdUtils.checkPwd, which shows loading on this
        // button, and toggleUi runs only from its trailing callback. Going back to code mode
        // toggles at once. regionCode!! throws if the region code is null.
        btn_switch_login_via.setOnClickListener {
            if (isVc) {
                CheckPwdUtils.checkPwd(
                    loginViewModel,
                    mActivity as FragmentActivity,
                    childFragmentManager,
                    this,
                    country.regionCode!!,
                    phone,
                    onStart = {
                        btn_switch_login_via.startLoading()
                    },
                    onComplete = {
                        btn_switch_login_via.stopLoading()
                    }
                ) {
                    toggleUi()
                }
            } else {
                uploadClickEvent("loginViaVerificationCode", null)
                toggleUi()
            }
        }
        // Runs the same check as the mode switch, but with full-page loading; its callback opens
        // the reset-password route with this phone and region.
        tv_forgot_pwd.setOnClickListener {
            CheckPwdUtils.checkPwd(
                loginViewModel,
                mActivity as FragmentActivity,
                childFragmentManager,
                this,
                country.regionCode!!,
                phone,
                onStart = {
                    viewContainer.multiStateView.setMode(0)
                    viewContainer.multiStateView.viewState = MultiStateView.ViewState.LOADING
                },
                onComplete = {
                    viewContainer.multiStateView.viewState = MultiStateView.ViewState.CONTENT
                }
            ) {
                ARouter.getInstance().build("/main/verify_for_reset_pwd")
                    .withInt("key_scene_code", 11)
                    .withString("region_code", country.regionCode)
                    .withString("phone", phone)
                    .navigation()
            }
        }
        // Logs each change, then switches inputType between the visible and hidden password
        // classes.
        cb_paint_pwd.setOnCheckedChangeListener { _, isChecked ->
            uploadClickEvent("showPwd", mutableMapOf("showPwd" to isChecked))
            if (isChecked) {
                // 0x0091 is TYPE_CLASS_TEXT with the visible-password variation and 0x0081 is TYPE_CLASS_TEXT
                // with TYPE_TEXT_VARIATION_PASSWORD. Changing inputType moves the cursor, so it is
                // put back at the end.
                et_password.inputType = 0x0091
            } else {
                et_password.inputType = 0x0081
            }
            et_password.setSelection(if (TextUtils.isEmpty(et_password.text)) 0 else et_password.text.length)
        }
        iv_clear_pwd.setOnClickListener { et_password.setText("") }
    }

    /**
     * Nothing is sent when the activity is gone, or when YiDun reports apiState true with an empty
     * token. Otherwise the request goes out with the token, or "" if it is null.
     */
    private fun sendVerifyCode() {
        activity?.let {
            YiDun.getInstance().validate(it) { token,apiState ->
                if (apiState && token.isNullOrEmpty()) return@validate
                viewContainer.multiStateView.setMode(0)
                viewContainer.multiStateView.viewState = MultiStateView.ViewState.LOADING
                val map = mapOf("regionCode" to country.regionCode, "mobile" to phone)
                // The page stays in LOADING until the observer fires, which puts it back to
                // CONTENT, logs the response and passes successful replies on to handleResult.
                loginViewModel.sendCode(map, token ?: "")?.observe(this, SimpleObserverFactory.wrap {
                    viewContainer.multiStateView.viewState = MultiStateView.ViewState.CONTENT
                    uploadResponseEvent("sendCode", mutableMapOf("form" to map), it)
                    if (it.isSuccess)
                        handleResult(it)
                })
            }
        }

    }

    /**
     * The countdown starts only when data equals "true", ignoring case, so "TRUE" counts; any
     * other successful payload leaves the send button active.
     */
    private fun handleResult(it: BaseBean<String>) {
        if ("true".equals(it.data, true)) {
            startCountDown(btn_send)
        }
    }

    /**
     * Both input rows slide by their parent's width. With a width of 1080, going to password mode
     * moves the password row from 1080 to 0 and the code row from 0 to -1080; the reverse slide
     * runs these backwards.
     */
    fun toggleUi() {
        val startX = (ll_input_vc.parent as View).width
        // 页面ID切换
        if (isVc) {
            // 当前验证码登录模式，切换到密码登录模式
            (activity as? LogActionActivity)?.setPageId("app-ucenter-login-pwd")
            btn_switch_login_via.text = getString(R.string.verify_code_login)
        } else {

            // 当前密码登录模式，切换到验证码登录模式
            (activity as? LogActionActivity)?.setPageId("app-ucenter-login-code")
            btn_switch_login_via.text = getString(R.string.pwd_login)
        }

        // Error visibilities are saved in each view's tag, hidden while the slide runs, and
        // restored from the tags when it ends.
        val errorVc = ll_error_container_vc.visibility
        val errorPwd = ll_error_container_pwd.visibility
        ll_error_container_pwd.tag = errorPwd
        ll_error_container_vc.tag = errorVc
        if (isVc) {
            val input_hide = ObjectAnimator.ofFloat(ll_input_pwd, "translationX", startX.toFloat(), 0f)
            val input_show =
                ObjectAnimator.ofFloat(ll_input_vc, "translationX", 0f, -startX.toFloat())
            oa.apply {
                duration = 200
                playTogether(input_hide, input_show)
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        super.onAnimationStart(animation)
                        ll_error_container_pwd.visibility = View.INVISIBLE
                        ll_error_container_vc.visibility = View.INVISIBLE
                        tv_forgot_pwd.visibility = View.INVISIBLE
                    }

                    // When the slide ends, only the password row and the forgot-password link stay
                    // visible, and focus moves to the password field.
                    override fun onAnimationEnd(animation: Animator) {
                        ll_input_pwd.visibility = View.VISIBLE
                        ll_input_vc.visibility = View.INVISIBLE
                        tv_forgot_pwd.visibility = View.VISIBLE
                        ll_error_container_pwd.visibility = ll_error_container_pwd.tag as Int
                        ll_error_container_vc.visibility = ll_error_container_vc.tag as Int
                        et_password.requestFocus()
                    }
                })
                start()
            }
        } else {
            val input_hide =
                ObjectAnimator.ofFloat(ll_input_pwd, "translationX", 0f, startX.toFloat())
            val input_show =
                ObjectAnimator.ofFloat(ll_input_vc, "translationX", -startX.toFloat(), 0f)
            AnimatorSet().apply {
                duration = 200
                playTogether(input_hide, input_show)
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        super.onAnimationStart(animation)
                        ll_error_container_pwd.visibility = View.INVISIBLE
                        ll_error_container_vc.visibility = View.INVISIBLE
                        tv_forgot_pwd.visibility = View.INVISIBLE
                    }

                    // When the slide ends, only the code row stays visible, and focus moves to the
                    // code field.
                    override fun onAnimationEnd(animation: Animator) {
                        ll_input_pwd.visibility = View.INVISIBLE
                        tv_forgot_pwd.visibility = View.INVISIBLE
                        ll_input_vc.visibility = View.VISIBLE
                        ll_error_container_pwd.visibility = ll_error_container_pwd.tag as Int
                        ll_error_container_vc.visibility = ll_error_container_vc.tag as Int
                        et_verify_code.requestFocus()
                    }
                })
                start()
            }
        }
        // isVc flips as soon as the slide starts, so handlers running during the 200 ms animation
        // already see the target mode.
        isVc = !isVc
    }

    override fun onResume() {
        super.onResume()
        resetState()
    }

    /**
     * Sets the row visibility for the current mode with no animation, for example after a restore
     * where isVc came from the saved state.
     */
    private fun resetState() {
        if (isVc) {
            ll_input_pwd.visibility = View.INVISIBLE
            tv_forgot_pwd.visibility = View.INVISIBLE
            ll_input_vc.visibility = View.VISIBLE
        } else {
            ll_input_pwd.visibility = View.VISIBLE
            ll_input_vc.visibility = View.INVISIBLE
            tv_forgot_pwd.visibility = View.VISIBLE
        }
    }

    /**
     * Cancelling the timer does not call onFinish, so the send button is not reset here.
     */
    override fun onDetach() {
        super.onDetach()
        oa.cancel()
        timer.cancel()
    }

    /**
     * Undoes the registrations made in setListener and releases the YiDun helper.
     */
    override fun onDestroy() {
        YiDun.getInstance().destory()
        KeyboardUtils.unregisterSoftInputChangedListener(mActivity.window)
        AccountManager.getInstance().removeOnLoginStateChangeListener(this)
        super.onDestroy()
    }

    /**
     * Results are ignored once detached. Otherwise loading stops and the current mode's error is
     * cleared first, so a status other than FAILED leaves no error shown. A null data value only
     * clears the error.
     */
    override fun onLoginStateChange(data: Model.UserData?) {
        if (isDetached) {
            return
        }
        btn_login.stopLoading()
        val ll_error_container = if (isVc) ll_error_container_vc else ll_error_container_pwd
        val v_under_line = if (isVc) v_under_line_input_vc else v_under_line_input_pwd
        hideError(ll_error_container, v_under_line)
        if (data != null) {
            when (data.loginStatus) {
                "FAILED" -> showError(data.errorMsg, ll_error_container, v_under_line)
                "GO_CERTIFY" -> {
                    // Stops a running countdown before leaving for certification, which gets the
                    // memberId from userInfo, or null if userInfo is absent.
                    resetCounting()
                    ARouter.getInstance().build("/main/obdetiaAuthenticationEntry")
                        .withString("memberId", data.userInfo?.memberId)
                        .navigation()
                }
                "GO_SIGN_UP" -> resetCounting()
                else -> hideError(ll_error_container, v_under_line)
            }
        }

    }

    /**
     * Does nothing when no countdown is running, so a send button that is already reset is left as
     * it is.
     */
    private fun resetCounting() {
        if (isCounting) {
            timer.cancel()
            reset()
        }
    }

    private fun showError(
        errorMsg: String?,
        ll_error_container: ErrorTipsView,
        v_under_line: View
    ) {
        // With a null message the error stays hidden, because onLoginStateChange has already
        // cleared it.
        if (errorMsg == null) return
        ll_error_container.visibility = View.VISIBLE
        ll_error_container.setText(errorMsg)
        v_under_line.setBackgroundColor(ContextCompat.getColor(mActivity, egnc.moh.base.R.color.cFFE35B45))
    }

    private fun hideError(
        ll_error_container: ErrorTipsView,
        v_under_line: View
    ) {
        // INVISIBLE keeps the error area's space, so the layout does not jump when errors appear
        // or clear.
        ll_error_container.visibility = View.INVISIBLE
        v_under_line.setBackgroundColor(ContextCompat.getColor(mActivity, egnc.moh.base.R.color.cFFE7E9EC))
    }

    /**
     * Only acts in password mode. The clear icon follows the keyboard here, so it appears with the
     * keyboard open even on an empty field, unlike in the text watcher.
     */
    override fun onSoftInputChanged(height: Int) {
        if (isVc) return
        if (height > 0) {
            et_password.isCursorVisible = true
            iv_clear_pwd.visibility = View.VISIBLE
        } else {
            et_password.isCursorVisible = false
            iv_clear_pwd.visibility = View.GONE
        }
    }

    override fun resLayoutId(): Int {
        return R.layout.fragment_login
    }
}
