/*
 * Drives a phone verification-code screen: it reads the phone number and region code from the
 * launching intent, passes a YiDun check, asks VerifyCodeModel to send a code, then submits the
 * typed code through verifyLogin. Sending locks the resend link behind a countdown tracked by
 * isCounting and the reused mCountDownTimer, and a failed send cancels the timer and unlocks the
 * link. A failed submission is remembered in mValicodeError so the text watcher can show or hide
 * the error state as the user edits. setListener reads fields filled by initData and initView, so
 * both must run before it.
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
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.ViewModelProvider
import com.alibaba.android.arouter.launcher.ARouter
import com.gyf.immersionbar.ImmersionBar
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.utils.CommonUtils
import egnc.moh.base.view.LoadingButton
import egnc.moh.obdetia.login.SceneActivity
import egnc.moh.obdetia.login.YiDun
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.CrashlyticsWrapper
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.viewmodel.VerifyCodeModel

class VerificationCodeActivity : SceneActivity() {
    private lateinit var mMobile: String
    private lateinit var mRegionCode: String

    override fun initImmersionBar() {
        ImmersionBar.with(this).statusBarDarkFont(true).navigationBarColor(R.color.white)
            .statusBarColor(R.color.cFFFCFDFF).fitsSystemWindows(true).init()
    }

    /**
     * Total countdown in milliseconds, ticking every INTER_TIME; onTick rounds the remaining time
     * to whole seconds, so 59300 ms shows 59 and 500 ms shows 1.
     */
    private val SUM_TIME: Long = 59300
    private val INTER_TIME: Long = 1000

    private lateinit var mErrorLl: LinearLayout
    private lateinit var mContinueLb: LoadingButton
    private lateinit var mResendTv: TextView
    private lateinit var mValicodeEt: EditText
    private lateinit var mInputFrameLl: LinearLayout
    /**
     * Last submitted code, set on every submit; while empty, typing never touches the error state.
     */
    private var mValicodeError: String = ""
    private lateinit var mVerifyCodeTipTv: TextView
    private lateinit var mCodeTv: TextView
    private lateinit var mErrorFormatTv: TextView
    private var mCountDownTimer: CountDownTimer? = null
    /**
     * Set before the send request and cleared only in resetSendTv; while true, sendOTP returns at
     * once, so taps during the countdown are ignored.
     */
    private var isCounting = false

    private lateinit var mVerifyViewModel: VerifyCodeModel

    override fun initData() {
        super.initData()
        // Missing extras become empty strings, so the lateinit fields are always set here.
        mMobile = intent.getStringExtra(PHONE) ?: ""
        mRegionCode =  intent.getStringExtra(REGION_CODE) ?: ""

        // The provider is scoped to this activity, so the same VerifyCodeModel is returned for
        // later calls on this activity.
        mVerifyViewModel = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(App.app)
        ).get(VerifyCodeModel::class.java)
    }

    override fun initView() {
        super.initView()
        mInputFrameLl = findViewById(R.id.ll_input_frame)
        mValicodeEt = findViewById(R.id.et_valicode)
        mResendTv = findViewById(R.id.tv_resend)
        mErrorLl = findViewById(R.id.ll_error)
        mContinueLb = findViewById(R.id.lb_continue)
        mVerifyCodeTipTv = findViewById(R.id.tv_email_tips)
        mCodeTv = findViewById(R.id.tv_code)
        mErrorFormatTv = findViewById(R.id.tv_error_format)
    }

    private fun loadPage() {
        mCodeTv.text = ResourceManager.getString(this, R.string.code)
        mValicodeEt.hint = ResourceManager.getString(this, R.string.verify_code_hint)
        mResendTv.text = ResourceManager.getString(this, R.string.send_code)
        mErrorFormatTv.text = ResourceManager.getString(this, R.string.format_error)
        mContinueLb.setText(ResourceManager.getString(this, R.string.next))
    }

    override fun setListener() {
        super.setListener()

        loadPage()
        // The string formatted from region code and mobile is both inserted into the tip text and
        // passed as the key to highlight inside it.
        val emailTips = CommonUtils.mobileEncryptWithFormat(mRegionCode, mMobile)
        val verifyCodeTips = ResourceManager.getString(this, R.string.verification_code_tips, emailTips)
        mVerifyCodeTipTv.text = CommonUtils.changeHeighLightByKey(verifyCodeTips, arrayOf(emailTips), true, "")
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
                // Continue is enabled only while the field is non-empty.
                mContinueLb.setEnable(!TextUtils.isEmpty(s))
                // After a failed submit, the error shows whenever the text equals the rejected
                // code exactly and hides for any other text.
                if (!TextUtils.isEmpty(mValicodeError)) {
                    showErrorCode(mValicodeError == s.toString())
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        // Runs before the automatic first send, which fires as soon as the listeners are attached.
        YiDun.getInstance().destory()
        sendOTP()
    }

    private fun sendOTP() {
        if (isCounting) {
            return
        }

        // The callback stops only when canceled with no token; a canceled call with a token, or a
        // null token without cancel, still sends, using "" for a missing token.
        YiDun.getInstance().validate(this) { validate: String?, canceled: Boolean ->
            if (canceled && (validate == null || validate.isEmpty())) {
                return@validate
            }
            // The link is locked and the timer started before the send result arrives, so repeat
            // taps are blocked during the request.
            mResendTv.isClickable = false
            isCounting = true
            startCountDown()
            val data = mVerifyViewModel.sendCode(mRegionCode, mMobile, validate?: "")
            // Each send observes a fresh LiveData with its own observer tied to this activity's
            // lifecycle.
            data.observe(
                this,
                SimpleObserverFactory.wrap { bean ->
                    if (bean.isSuccess) {
                        Log.d("LoginFragment", "vcode send suceess")
                    } else {
                        // A failed send stops the countdown and unlocks the link at once.
                        mCountDownTimer?.cancel()
                        resetSendTv()
                    }
                })
        }
    }

    private fun startCountDown() {
        // The timer is built once and reused; start() on a later send restarts it from the full
        // SUM_TIME.
        if (mCountDownTimer == null) {
            mCountDownTimer = object : CountDownTimer(SUM_TIME, INTER_TIME) {
                override fun onTick(millisUntilFinished: Long) {
                    val resendTime = SpannableString(ResourceManager.getString(
                        this@VerificationCodeActivity,
                        R.string.resend,
                        Math.round(millisUntilFinished / 1000.0)))
                    // Greys the first N characters, where N is the length of the unformatted
                    // resend string; setSpan throws if N exceeds the formatted text's length.
                    resendTime.setSpan(ForegroundColorSpan(Color.parseColor("#ff9D9EA0")),
                        0, ResourceManager.getString(
                            this@VerificationCodeActivity,
                            R.string.resend_no_format
                        ).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    mResendTv.text = resendTime
                }

                override fun onFinish() {
                    resetSendTv()
                }
            }
        }
        mCountDownTimer?.start()
    }

    /**
     * Shared by onFinish and the send-failure path.
     */
    private fun resetSendTv() {
        mResendTv.text = ResourceManager.getString(this, R.string.send_code)
        mResendTv.isClickable = true
        isCounting = false
    }

    /**
     * Toggles the error row and swaps the input frame's border drawable between two shapes.
     */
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
        mContinueLb.startLoading()
        // The code is recorded before the result, so the watcher can compare later edits to it.
        mValicodeError = mValicodeEt.text.toString().trim()
        mVerifyViewModel.verifyLogin(
            mRegionCode,
            mMobile,
            mValicodeEt.text.toString().trim())
            .observe(this, SimpleObserverFactory.wrap { bean ->
                mContinueLb.stopLoading()
                if (bean.isSuccess) {
                    // bean.data is cast to Model.UserData; any other type throws here.
                    AccountManager.getInstance().updateUserData(bean.data as Model.UserData)
                    // Crashlytics gets the user id only when it is non-null and non-empty.
                    AccountManager.getInstance().currentUser?.userId?.let {
                        if (it.isNotEmpty()) {
                            CrashlyticsWrapper.setUserId(it)
                        }
                    }
                    // scene comes from SceneActivity; a missing member id is sent as an empty
                    // string.
                    ARouter.getInstance().build("/main/retrieve_pwd")
                        .withInt("key_scene_code", scene)
                        .withString("member_id", (bean.data as Model.UserData).userInfo?.memberId?: "").navigation()
                    // Finishing removes this screen, so Back from the next screen skips it.
                    this.finish()
                } else {
                    // The error stays visible until the text differs from mValicodeError.
                    showErrorCode(true)
                }
            })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_verification_code
    }

    override fun title(): String {
        return ResourceManager.getString(this, R.string.verification_title)
    }

    override fun hasTitle(): Boolean {
        return true
    }

    override fun hasShadow(): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        YiDun.getInstance().destory()

        // Stops ticks so they no longer update this destroyed activity's views.
        mCountDownTimer?.cancel()
    }

    companion object {
        /**
         * Intent extra keys read in initData.
         */
        const val PHONE = "phone"
        const val REGION_CODE = "region_code"
    }
}
