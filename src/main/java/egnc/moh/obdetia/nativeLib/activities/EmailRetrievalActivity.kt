/*
 * Shows the email address that a reset code can be sent to and lets the user start that flow. The
 * member id and email arrive as intent extras. Tapping the send view logs a click event, routes to
 * the OTP screen with the scene code, email and member id, and closes this screen. The rest of the
 * class sets the fixed title, shadow and status bar styling.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.gyf.immersionbar.ImmersionBar
import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.login.SceneActivity
import egnc.moh.obdetia.nativeLib.R

class EmailRetrievalActivity : SceneActivity() {

    private lateinit var mMemberId: String
    private lateinit var mEmail: String
    private lateinit var mSendEmailTv: TextView
    private lateinit var mEmailTv: TextView
    private lateinit var mEmailTipsTv: TextView

    companion object {
        const val MEMBER_ID = "member_id"
        const val EMAIL = "email"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_email_retrieval
    }

    override fun initData() {
        super.initData()
        // A missing extra becomes an empty string, so the lateinit fields are always set before
        // setListener reads them; an empty email is shown blank and forwarded as is.
        mMemberId = intent.getStringExtra(MEMBER_ID) ?: ""
        mEmail = intent.getStringExtra(EMAIL) ?: ""
    }

    override fun initView() {
        super.initView()
        mSendEmailTv = findViewById(R.id.tv_send_email)
        mEmailTv = findViewById(R.id.tv_email)
        mEmailTipsTv = findViewById(R.id.tv_email_tips)
    }

    override fun setListener() {
        super.setListener()
        mEmailTv.text = mEmail
        mEmailTipsTv.text = ResourceManager.getString(this, R.string.email_retrieval_content)
        mSendEmailTv.text = ResourceManager.getString(this, R.string.send_otp)
        mSendEmailTv.setOnClickListener {
            val form = mutableMapOf<String, Any>()
            form["mail"] = mEmail
            uploadClickEvent(
                "sendOtp",
                mutableMapOf<String, Any>().apply { this["form"] = form })
            // The keys come from EmailSendActivity's companion, which holds the same strings that
            // activity reads back in its initData; getScene carries the current scene code
            // forward.
            ARouter.getInstance().build("/main/send_otp")
                .withInt("key_scene_code", getScene())
                .withString(EmailSendActivity.EMAIL, mEmail)
                .withString(EmailSendActivity.MEMBER_ID, mMemberId)
                .navigation()
            // Finishing removes this screen after routing, so pressing back from the OTP screen
            // does not return here.
            finish()
        }
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this).statusBarDarkFont(true)
            .navigationBarColor(R.color.white)
            .statusBarColor(R.color.cFFFCFDFF)
            .fitsSystemWindows(true)
            .init()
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
