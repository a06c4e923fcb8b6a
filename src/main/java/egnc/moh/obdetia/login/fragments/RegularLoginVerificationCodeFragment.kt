/*
 * Drives login by a texted verification code for the account's current user. `initView` binds the
 * lateinit views and clears the error, so it must run before `setListener`, `showError` or
 * `hideError` touch them. Tapping send first passes the `YiDun` check, then asks
 * `loginModel.sendCode` for a code. A data value of "true" in the reply starts a countdown that
 * locks the send button. The `isCounting` flag, shared by `startCountDown` and the timer's
 * `onFinish`, stops a second countdown from starting while one runs.
 */
package egnc.moh.obdetia.login.fragments

import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.SPUtils
import egnc.moh.base.account.AccountManager
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.config.Constants
import egnc.moh.base.makeLinks
import egnc.moh.base.model.BaseBean
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.view.MultiStateView
import egnc.moh.obdetia.login.YiDun
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.view.ErrorTipsView
import kotlin.math.roundToInt

class RegularLoginVerificationCodeFragment : AbsRegularLoginFragment() {

    private lateinit var et_verify_code: EditText

    private lateinit var btn_send: Button

    protected lateinit var ll_error_container_vc: ErrorTipsView

    private lateinit var v_under_line_input_vc: View

    /**
     * Runs 59.3 s with 1 s ticks, so the first tick sees about 59300 ms, which rounds to a label
     * of 59. Near the end, 700 ms rounds to 1.
     */
    private val timer: CountDownTimer = object : CountDownTimer((1000 * 59.3f).toLong(), 1000) {
        override fun onTick(millisUntilFinished: Long) {
            mActivity?.let {
                val text =
                    ResourceManager.getString(
                        it,
                        R.string.resend,
                        (millisUntilFinished / 1000.0).roundToInt()
                    )
                val linkText = ResourceManager.getString(it, R.string.resend_no_format)
                btn_send.setText(text)
                // Restyles the "resend" part of the label as a grey link, with no click action,
                // after each text change.
                btn_send?.let {
                    makeLinks(
                        it, arrayOf(Pair(linkText, null)),
                        false, 0xff9d9ea0
                    )
                }
            }

        }

        override fun onFinish() {
            // The flag is cleared before the `isAdded` check, so a later send can start a new
            // countdown even if the views were not restored.
            isCounting = false
            // The label and click state are restored even when the fragment is hidden.
            if (isAdded) {
                btn_send.apply {
                    setText(this@RegularLoginVerificationCodeFragment.resources.getString(R.string.send_code))
                    setClickable(true)
                    setTextColor(Color.parseColor("#ff18bab5"))
                }
            }
        }
    }

    override fun loinType(): Type = Type.TYPE_VC

    override fun getLayoutIdChild(): Int = R.layout.layout_login_vc

    /**
     * A null message changes nothing, so the error stays in whatever state it was.
     */
    override fun showError(errorMsg: String?) {
        errorMsg?.let {
            v_under_line_input_vc.setBackgroundColor(
                ContextCompat.getColor(
                    mActivity,
                    egnc.moh.base.R.color.cFFE35B45
                )
            )
            ll_error_container_vc.setVisibility(View.VISIBLE)
            ll_error_container_vc.setText(it)
        }

    }

    override fun hideError() {
        ll_error_container_vc.setVisibility(View.GONE)
        v_under_line_input_vc.setBackgroundColor(
            ContextCompat.getColor(
                mActivity,
                egnc.moh.base.R.color.cFFE7E9EC
            )
        )
    }

    override fun initView() {
        super.initView()
        et_verify_code = findViewById(R.id.et_verify_code)
        btn_send = findViewById(egnc.moh.obdetia.R.id.btn_send)
        ll_error_container_vc = findViewById(R.id.ll_error_container_vc)
        v_under_line_input_vc = findViewById(R.id.v_under_line_input_vc)
        mActivity?.let {
            et_verify_code.setHint(
                ResourceManager.getString(it, R.string.verify_code_hint)
            )
            btn_send.setText(ResourceManager.getString(it, R.string.send_code))
        }

        hideError()

    }

    override fun setListener() {
        super.setListener()
        // Any edit clears a shown error and re-checks whether login is allowed.
        et_verify_code.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                hideError()
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Login is enabled only at 6 or more characters: "12345" keeps it off and "123456"
                // turns it on.
                btn_login.setEnable(!TextUtils.isEmpty(s) && s.toString().length >= 6)
            }
        })

        // Repeats the length check on focus so the button state matches text that was filled in
        // without typing.
        et_verify_code.onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    val text = et_verify_code.text
                    btn_login.setEnable(!TextUtils.isEmpty(text) && text.toString().length >= 6)
                }
            }

        btn_send.setOnClickListener {
            uploadClickEvent("resendCode", mutableMapOf("loginMethod" to "code"))
            sendVerifyCode()
        }
        btn_login.setOnClickListener {
            val code = et_verify_code.text.toString()
            // The raw text is passed on without trimming; any length check past the 6-character
            // minimum is left to `login`.
            login(Type.TYPE_VC, code, 1)
        }
    }

    private fun sendVerifyCode() {
        activity?.let { curActivity ->
            val callback: (String?, Boolean) -> Unit = callback@{ token, result ->
                if (result && token.isNullOrEmpty()) {
                    return@callback
                }
                viewContainer.multiStateView.setMode(0)
                viewContainer.multiStateView.setViewState(MultiStateView.ViewState.LOADING)
                // Throws if no current user is set; the stored number and region are saved before
                // the request is made.
                val user = AccountManager.getInstance().currentUser!!
                SPUtils.getInstance().put(Constants.PREV_MOBILE, user.mobile)
                SPUtils.getInstance().put(Constants.PREV_REGION_CODE, user.regionCode)
                val params = mapOf(
                    "regionCode" to user.regionCode,
                    "mobile" to user.mobile
                )
                // The loading view is cleared on every reply, but only a successful one reaches
                // `handleResult`.
                loginModel.sendCode(params, token ?: "")?.observe(this, SimpleObserverFactory.wrap {
                    viewContainer.multiStateView.setViewState(MultiStateView.ViewState.CONTENT)
                    if (it.isSuccess()) {
                        handleResult(it)
                    }
                })
            }
            YiDun.getInstance().validate(curActivity, callback)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        YiDun.getInstance().destory()
    }

    private fun handleResult(result: BaseBean<String>) {
        // The countdown starts only when the data reads "true" in any letter case, such as "TRUE".
        // Any other value leaves the send button clickable.
        if ("true".equals(result.data, true)) {
            startCountDown(btn_send)
        }
    }

    override fun onDetach() {
        super.onDetach()

        // Stops ticks so they do not touch `btn_send` once the fragment is detached.
        timer.cancel()
    }


    private var isCounting: Boolean = false

    private fun startCountDown(v: View) {
        if (isCounting) return
        // The button stays unclickable until the timer's `onFinish` makes it clickable again.
        v.setClickable(false)
        isCounting = true
        timer.start()
    }
}
