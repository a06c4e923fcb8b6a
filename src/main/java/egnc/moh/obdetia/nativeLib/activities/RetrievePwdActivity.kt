/*
 * Shows two password-reset options, by email and by authentication, for the member whose id
 * arrives as an intent extra, and opens the chosen flow through ARouter. initData reads the extras
 * and builds the view model, and initView binds the two option views. setListener then fills in
 * their text, starts listening on the "Forgot_password" bus, disables email, wires the clicks and
 * finally requests member info. That info may turn email back on. Back navigation and a successful
 * reset both branch on the page_from extra.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import androidx.lifecycle.ViewModelProvider
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.ActivityUtils
import com.welvolor.log.EvydLog
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.view.MultiStateView
import egnc.moh.obdetia.login.SceneActivity
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.model.MemberInfo
import egnc.moh.obdetia.nativeLib.view.MethodSelectedView
import egnc.moh.obdetia.nativeLib.viewmodel.MemberViewModel

class RetrievePwdActivity : SceneActivity() {
    /**
     * MEMBER_ID and PAGE_FROM are intent extra keys, while FROM_WEB_FORGET_PWD is a value compared
     * against the PAGE_FROM extra.
     */
    companion object {
        const val FROM_WEB_FORGET_PWD = "from_web_forget_pwd"
        const val PAGE_FROM = "from_page"
        const val MEMBER_ID = "member_id"
    }

    private lateinit var mMemberVM: MemberViewModel
    private lateinit var mMethodEmailView: MethodSelectedView
    private lateinit var mMethodAuthView: MethodSelectedView
    private lateinit var mMemberId: String
    private lateinit var mPageFrom: String
    /**
     * Stays null until loadMemberInfo succeeds, so the check in setListener always sees it empty.
     */
    private var mEmail: String? = null
    private lateinit var mNamType: String


    override fun getLayoutId(): Int {
        return R.layout.activity_retrieve_pwd
    }

    override fun initData() {
        super.initData()
        // Missing extras become empty strings, so these lateinit fields are always set before use.
        mMemberId = intent.getStringExtra(MEMBER_ID) ?: ""
        mPageFrom = intent.getStringExtra(PAGE_FROM) ?: ""
        mNamType = intent.getStringExtra("nam_type") ?: ""

        mMemberVM = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(App.app)).get(MemberViewModel::class.java)
        // An empty member id closes the page, since both routes and the member lookup depend on
        // it.
        if (TextUtils.isEmpty(mMemberId)) {
            finish()
        }
    }

    override fun initView() {
        super.initView()
        mMethodEmailView = findViewById(R.id.view_email_method)
        mMethodAuthView = findViewById(R.id.view_auth_method)
    }


    private fun loadPage() {

        mMethodEmailView.setTitle(ResourceManager.getString(this, R.string.reset_with_email))
        mMethodEmailView.setContent(ResourceManager.getString(this, R.string.reset_with_email_content))

        mMethodAuthView.setTitle(ResourceManager.getString(this, R.string.reset_with_auth))
        mMethodAuthView.setContent(ResourceManager.getString(this, R.string.reset_with_auth_content))
    }

    override fun setListener() {
        super.setListener()
        // loadPage writes the normal email text first, and the block below then replaces it with
        // the no-email text.
        loadPage()
        observeForgotPwdState()

        // Email reset stays disabled until a verified email is loaded
        if (TextUtils.isEmpty(mEmail)) {
            mMethodEmailView.setDisable(true)
            mMethodEmailView.setContent(ResourceManager.getString(this,
                    R.string.reset_with_email_no_content_v4))
        }

        mMethodEmailView.setOnClickEvent {
            uploadClickEvent("email", null)

            ARouter.getInstance().build("/main/email_retrieval")
                    .withInt("key_scene_code", getScene())
                    .withString("email", mEmail)
                    .withString(MEMBER_ID, mMemberId)
                    .navigation()
        }
        mMethodAuthView.setOnClickEvent {
            uploadClickEvent("authentication", null)
            // The authentication flow gets "from_reset" as its page_from, and nam_type is
            // forwarded exactly as received.
            ARouter.getInstance().build("/main/obdetiaAuthenticationEntry")
                    .withInt("key_scene_code", getScene())
                    .withString("memberId", mMemberId)
                    .withString("page_from", "from_reset")
                    .withString("nam_type", mNamType)
                    .navigation()
        }

        viewContainer.toolbar.setNavigationOnClickListener {
            closePage()
        }
        loadMemberInfo()
    }

    override fun onBackPressed() {
        closePage()
    }

    /**
     * When opened from the password policy, this posts 0 on Pwd_Policy instead of calling
     * super.onBackPressed, so this method does not close the activity.
     */
    private fun closePage() {
        if (mPageFrom == "from_pwd_policy") {
            LiveEventBus.get<Any>("Pwd_Policy").post(0)
        } else {
            super.onBackPressed()
        }
    }

    private fun observeForgotPwdState() {
        // Observed with this activity as lifecycle owner, so events are only delivered while it is
        // active.
        LiveEventBus.get("Forgot_password", Boolean::class.java).observe(this, { isForgotSuc ->
            EvydLog.d("Forgot_Password_Bus_Tracker", "RetrievePwdActivity observeForgotPwdState receive $isForgotSuc")
            // A false event is ignored.
            if (isForgotSuc) {
                if (mPageFrom == FROM_WEB_FORGET_PWD) {
                    // finishToActivity with false closes the activities above this one but keeps
                    // this one, which then returns RESULT_OK with status 1 and finishes itself.
                    ActivityUtils.finishToActivity(this, false)
                    val intent = Intent()
                    intent.putExtra("status", 1)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                } else if (mPageFrom == "from_pwd_policy") {
                    LiveEventBus.get<Any>("Pwd_Policy").post(1)
                } else {
                    // Passing true also closes this activity.
                    ActivityUtils.finishToActivity(this, true)
                }

            }
        })
    }

    private fun loadMemberInfo() {
        viewContainer.multiStateView.setMode(0)
        // The loader is replaced by content when any response arrives, successful or not.
        viewContainer.multiStateView.setViewState(MultiStateView.ViewState.LOADING)
        mMemberVM.getMemberInfo(mMemberId)
                .observe(this, SimpleObserverFactory.wrap {
                    viewContainer.multiStateView.setViewState(MultiStateView.ViewState.CONTENT)
                    if (it.isSuccess()) {
                        val memberInfo: MemberInfo = it.data as MemberInfo
                        mEmail = memberInfo.email
                        // Both conditions are required. A member with an email but
                        // emailVerifyStatus 0 leaves the email option disabled with the no-email
                        // text.
                        if (!TextUtils.isEmpty(mEmail) && memberInfo.emailVerifyStatus == 1) {
                            mMethodEmailView.setDisable(false)
                            mMethodEmailView.setContent(ResourceManager.getString(this, R.string.reset_with_email_content))
                        }
                    }
                })
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .navigationBarColor(R.color.white)
                .statusBarColor(R.color.cFFFCFDFF)
                .fitsSystemWindows(true)
                .init()
    }

    override fun title(): String {
        return ResourceManager.getString(this, R.string.reset_password)
    }

    override fun hasTitle(): Boolean {
        return true
    }
}
