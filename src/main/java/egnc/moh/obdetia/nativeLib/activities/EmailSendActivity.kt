/*
 * Handles email OTP verification for a password reset. It requests a code as soon as listeners are
 * attached, runs a resend countdown, and checks the typed code through the view model before
 * routing to the reset-password screen. Shared fields carry state between steps: isCounting and
 * mCountDownTimer control resends, mEmailRecordId from a successful send keys the check, and
 * mValicodeError holds the last submitted code so the text watcher can toggle the error display.
 * Each server reply is also logged with uploadResponseEvent under the same event name as the click
 * that caused it.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.ViewModelProvider
import com.alibaba.android.arouter.launcher.ARouter
import com.gyf.immersionbar.ImmersionBar
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.view.LoadingButton
import egnc.moh.obdetia.login.SceneActivity
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.viewmodel.EmailViewModel

class EmailSendActivity : SceneActivity() {

    companion object {
        const val MEMBER_ID = "member_id"
        const val EMAIL = "email"
    }

    /**
     * These are the total span and tick interval in milliseconds handed to CountDownTimer; onTick
     * fires about once per INTER_TIME until SUM_TIME has elapsed.
     */
    private val SUM_TIME = 119300.toLong()
    private val INTER_TIME = 1000.toLong()

    private lateinit var mMemberId: String
    private lateinit var mEmail: String
    private lateinit var mEmailVm: EmailViewModel

    private lateinit var mInputFrameLl: LinearLayout
    private lateinit var mValicodeEt: EditText
    private lateinit var mResendTv: TextView
    private lateinit var mErrorLl: LinearLayout
    private lateinit var mContinueLb: LoadingButton
    private lateinit var mFormatErrorTv: TextView
    private lateinit var mEmailSendTipsTv: TextView
    /**
     * This is true from a send attempt until the countdown finishes or the send fails; while it is
     * true, sendOTP returns without sending.
     */
    private var isCounting = false
    private var mCountDownTimer: CountDownTimer? = null
    /**
     * Holds the last code submitted for checking. It stays empty until the first Continue tap, and
     * while it is empty the text watcher never changes the error display.
     */
    private var mValicodeError = ""
    /**
     * This is set only by a successful send; checkValiCode passes it as is, so a check made before
     * any send succeeds passes an empty id.
     */
    private var mEmailRecordId = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_email_send
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this).statusBarDarkFont(true).navigationBarColor(R.color.white)
            .statusBarColor(R.color.cFFFCFDFF).fitsSystemWindows(true).init()
    }

    override fun initData() {
        super.initData()
        mMemberId = intent.getStringExtra(MEMBER_ID) ?: ""
        mEmail = intent.getStringExtra(EMAIL) ?: ""
        // Uses the application-wide factory built from App.getApp(); scoping to this activity
        // keeps the same instance across configuration changes.
        mEmailVm = ViewModelProvider(
            this, ViewModelProvider.AndroidViewModelFactory(
                App.getApp()
            )
        ).get(EmailViewModel::class.java)
    }

    override fun initView() {
        super.initView()
        mInputFrameLl = findViewById(R.id.ll_input_frame)
        mValicodeEt = findViewById(R.id.et_valicode)
        mResendTv = findViewById(R.id.tv_resend)
        mErrorLl = findViewById(R.id.ll_error)
        mContinueLb = findViewById(R.id.lb_continue)
        mFormatErrorTv = findViewById(R.id.tv_error_format)
        mEmailSendTipsTv = findViewById(R.id.tv_email_tips)
    }

    private fun loadPage() {
        mEmailSendTipsTv.text = ResourceManager.getString(this, R.string.email_send_tip)
        mValicodeEt.hint = ResourceManager.getString(this, R.string.please_enter_otp)
        mResendTv.text = ResourceManager.getString(this, R.string.resend_otp)
        mFormatErrorTv.text = ResourceManager.getString(this, R.string.email_code_error)
        mContinueLb.text = ResourceManager.getString(this, R.string.continue_text)
    }

    override fun setListener() {
        super.setListener()
        // Texts are set here rather than in initView, and the trailing sendOTP call requests a
        // code as soon as the listeners are attached.
        loadPage()
        mResendTv.setOnClickListener {
            sendOTP()
        }
        mContinueLb.setOnClickListener {
            checkValiCode()
        }
        mValicodeEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Continue is enabled for any non-empty input; no length or format check happens
                // here.
                mContinueLb.setEnable(!TextUtils.isEmpty(s))
                // Keep the error shown only while the input equals the last submitted code
                if (!TextUtils.isEmpty(mValicodeError)) {
                    showErrorCode(mValicodeError == s.toString())
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        sendOTP()
    }

    private fun sendOTP() {
        val form = mutableMapOf<String, Any>()
        form["mail"] = mEmail
        uploadClickEvent("resend", form)
        // Resend becomes unclickable before the isCounting check, so a tap during a countdown
        // still logs the click event but sends nothing.
        mResendTv.isClickable = false
        if (isCounting) {
            return
        }
        isCounting = true
        startCountDown()
        mEmailVm.sendEmail(mEmail, 3, mMemberId)
            .observe(this, SimpleObserverFactory.wrap { bean ->
                uploadResponseEvent("resend", form, bean)
                // On success the data is read as a map holding emailRecordId as a String; a failed
                // send cancels the timer and restores the resend text at once, so the user can
                // retry.
                if (bean.isSuccess()) {
                    val record = bean.data as Map<*, *>
                    mEmailRecordId = record["emailRecordId"] as String
                } else {
                    mCountDownTimer?.cancel()
                    resetSendTv()
                }
            })
    }

    private fun startCountDown() {
        // The timer is built once and reused; calling start() again restarts it from the full
        // SUM_TIME.
        if (null == mCountDownTimer) {
            mCountDownTimer = object : CountDownTimer(SUM_TIME, INTER_TIME) {
                override fun onTick(millisUntilFinished: Long) {
                    // Seconds are rounded, not truncated: 59600 ms left gives 59.6, which is shown
                    // as 60.
                    val spannableString = SpannableString(
                        ResourceManager.getString(
                            this@EmailSendActivity, R.string.resend,
                            Math.round(millisUntilFinished.toDouble() / 1000)
                        )
                    )
                    val grayColor = Color.parseColor("#ff9D9EA0")
                    // The colour covers only as many leading characters as resend_no_format has,
                    // so only that prefix changes colour and the rest keeps the view's colour.
                    spannableString.setSpan(
                        ForegroundColorSpan(grayColor), 0,
                        ResourceManager.getString(
                            this@EmailSendActivity,
                            R.string.resend_no_format
                        ).length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    mResendTv.text = spannableString
                }

                override fun onFinish() {
                    resetSendTv()
                }
            }
        }
        mCountDownTimer?.start()
    }

    /**
     * Called from onFinish and on send failure; clearing isCounting here is what lets sendOTP send
     * again.
     */
    private fun resetSendTv() {
        mResendTv.text = ResourceManager.getString(this@EmailSendActivity, R.string.resend_otp)
        mResendTv.isClickable = true
        isCounting = false
    }

    private fun showErrorCode(isShow: Boolean) {
        if (isShow) {
            mErrorLl.visibility = View.VISIBLE
            mInputFrameLl.background =
                AppCompatResources.getDrawable(this, R.drawable.shape_ffe35b45_corner_round_4)
        } else {
            mErrorLl.visibility = View.GONE
            mInputFrameLl.background =
                AppCompatResources.getDrawable(this, R.drawable.shape_80cfd4da_corner_round_4)
        }
    }

    private fun checkValiCode() {
        val form = mutableMapOf<String, Any>()
        form["otp"] = mValicodeEt.text.toString()
        val clickParams = mutableMapOf<String, Any>().apply { this["form"] = form }
        uploadClickEvent(
            "continue",
            clickParams)
        mContinueLb.startLoading()
        // The code is saved before the request, so after a failed check the error stays visible
        // only while the input still equals it and disappears as soon as the user edits.
        mValicodeError = mValicodeEt.text.toString()
        mEmailVm.checkEmailCode(mEmailRecordId, mValicodeEt.text.toString(), "otp")
            .observe(this, SimpleObserverFactory.wrap { bean ->
                mContinueLb.stopLoading()
                uploadResponseEvent(
                    "continue",
                    clickParams,
                    bean
                )
                if (bean.isSuccess()) {
                    // Only a result of 1 counts as a match; any other number shows the error,
                    // while an unsuccessful response just stops loading and shows no error.
                    if (((bean.data as Map<*, *>)["result"] as Number).toInt() == 1) {
                        ARouter.getInstance().build("/main/reset_pwd")
                            .withInt("key_scene_code", getScene())
                            .withString("type", "reset_certified_pwd_by_email")
                            .withString(MEMBER_ID, mMemberId)
                            .withString("emailRecordId", mEmailRecordId)
                            .navigation()
                        // Finishing after navigating removes the OTP screen, so pressing back from
                        // the reset screen does not land here.
                        finish()
                    } else {
                        showErrorCode(true)
                    }
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further onTick and onFinish calls that would otherwise update mResendTv
        // after the activity is destroyed.
        mCountDownTimer?.cancel()
    }

    override fun title(): String {
        return ResourceManager.getString(this, R.string.reset_with_email)
    }

    override fun hasShadow(): Boolean {
        return true
    }

    override fun hasTitle(): Boolean {
        return true
    }

}
