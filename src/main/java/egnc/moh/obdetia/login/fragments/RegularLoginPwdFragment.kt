/*
 * Password-entry screen for the regular login flow, built on AbsRegularLoginFragment, which
 * supplies btn_login, login(), loginModel and the shared view container. initView binds the views
 * and starts with the error hidden. setListener then wires the show-password toggle, the login and
 * forgot-password actions, and a text watcher. The watcher clears the error on each edit and
 * enables login only from 8 characters. The listeners read fields that initView assigns, so
 * initView has to run first.
 */
package egnc.moh.obdetia.login.fragments

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.alibaba.android.arouter.launcher.ARouter
import egnc.moh.base.R
import egnc.moh.base.account.AccountManager
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.view.MultiStateView
import egnc.moh.obdetia.login.CheckPwdUtils
import egnc.moh.obdetia.view.ErrorTipsView
import egnc.moh.obdetia.nativeLib.R as NativeR

class RegularLoginPwdFragment : AbsRegularLoginFragment() {

    private lateinit var et_password: EditText
    private lateinit var ll_error_container_pwd: ErrorTipsView
    private lateinit var cb_paint_pwd: CheckBox
    private lateinit var iv_clear_pwd: ImageView
    private lateinit var tv_forgot_pwd: TextView
    private lateinit var v_under_line_input_pwd: View

    override fun loinType(): Type = Type.TYPE_PWD

    /**
     * A null message returns early and leaves whatever error is already shown; otherwise the tips
     * view appears and the underline takes the error color.
     */
    override fun showError(errorMsg: String?) {
        if (errorMsg == null) return
        ll_error_container_pwd.visibility = View.VISIBLE
        v_under_line_input_pwd.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.cFFE35B45))
        ll_error_container_pwd.setText(errorMsg)
    }

    /**
     * Called from initView and on every text change, so any edit removes a shown error and
     * restores the normal underline color.
     */
    override fun hideError() {
        ll_error_container_pwd.visibility = View.GONE
        v_under_line_input_pwd.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.cFFE7E9EC))
    }

    override fun initView() {
        super.initView()
        et_password = findViewById(NativeR.id.et_pwd)
        tv_forgot_pwd = findViewById(NativeR.id.tv_forgot_pwd)
        iv_clear_pwd = findViewById(NativeR.id.iv_clear_pwd)
        ll_error_container_pwd = findViewById(NativeR.id.ll_error_container_pwd)
        cb_paint_pwd = findViewById(NativeR.id.cb_paint_pwd)
        tv_forgot_pwd.visibility = View.VISIBLE
        v_under_line_input_pwd = findViewById(NativeR.id.v_under_line_input_pwd)
        tv_forgot_pwd.text = ResourceManager.getString(mActivity, NativeR.string.password_forgot)
        et_password.hint = ResourceManager.getString(mActivity, NativeR.string.password_hint)
        // Runs after v_under_line_input_pwd is bound; calling it before that binding would hit an
        // uninitialized lateinit field.
        hideError()
    }

    override fun setListener() {
        super.setListener()
        cb_paint_pwd.setOnCheckedChangeListener { _, isChecked ->
            et_password.transformationMethod = if (isChecked) {
                HideReturnsTransformationMethod.getInstance()
            } else {
                PasswordTransformationMethod.getInstance()
            }
            // Swapping the transformation method can move the cursor, so it is placed back at the
            // end; a null text falls back to position 0.
            et_password.setSelection(et_password.text?.length ?: 0)
            uploadClickEvent("showPwd", mutableMapOf("showPwd" to isChecked))
        }

        btn_login.setOnClickListener {
            val pwd = et_password.text.toString()
            // The raw field text is passed as is, with no trimming.
            login(Type.TYPE_PWD, pwd, 2)
        }

        tv_forgot_pwd.setOnClickListener {
            uploadClickEvent("forgetPassword", mutableMapOf("loginMethod" to "pwd"))

            val user = AccountManager.getInstance().currentUser
            // With no current user, a tap only records the click event and nothing else happens.
            if (user != null) {
                val mobileRegionCode = user.regionCode ?: ""
                val mobile = user.mobile ?: ""
                // The three lambdas passed last show the loading state, return to content, and
                // then open the reset-password route.
                CheckPwdUtils.checkPwd(loginModel,mActivity as FragmentActivity , childFragmentManager, this, mobileRegionCode, mobile, null, false, {
                    viewContainer.multiStateView.setMode(0)
                    viewContainer.multiStateView.setViewState(MultiStateView.ViewState.LOADING)
                },{
                    viewContainer.multiStateView.setViewState(MultiStateView.ViewState.CONTENT)
                },{
                    // The reset screen gets the same region code and phone that were passed to
                    // checkPwd, with empty strings standing in for null values.
                    ARouter.getInstance().build("/main/verify_for_reset_pwd")
                        .withInt("key_scene_code", 11)
                        .withString("region_code", mobileRegionCode)
                        .withString("phone", mobile)
                        .navigation()
                })
            }
        }

        et_password.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                hideError()
            }

            override fun afterTextChanged(s: Editable?) {
                // Login is enabled only for passwords of at least 8 characters
                btn_login.setEnable(!TextUtils.isEmpty(s) && s.toString().length >= 8)
                // The clear icon is shown only while there is text to clear.
                if (TextUtils.isEmpty(s)) {
                    iv_clear_pwd.visibility = View.GONE
                } else {
                    iv_clear_pwd.visibility = View.VISIBLE
                }
            }
        })

        et_password.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val text = et_password.text
                // Repeats the watcher's rule when focus returns, so a 7-character entry leaves
                // login disabled and an 8-character one enables it.
                btn_login.setEnable(!TextUtils.isEmpty(text) && text.toString().length >= 8)
            }
        }

        // Setting empty text fires the watcher, which hides the error, disables login and hides
        // this icon.
        iv_clear_pwd.setOnClickListener { _ ->
            et_password.setText("")
        }
    }


    override fun getLayoutIdChild(): Int {
        return NativeR.layout.layout_login_pwd
    }
}
