/*
 * Base for the regular login pages. They share one layout with a face image, a masked phone
 * number, a login button, a switch-method button and a help center, and each subclass's own layout
 * is inflated into fl_login_content. Subclasses give the type, the child layout and the error
 * display, and call login() with what the user typed, which sends a PhoneLogin for the stored
 * current user through AccountManager. Results come back through onLoginStateChange, which is
 * registered only between onResume and onPause. Each result shows or hides the error, or opens
 * certification, then stops the button spinner.
 */
package egnc.moh.obdetia.login.fragments

import android.app.Application
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.alibaba.android.arouter.launcher.ARouter
import com.gyf.immersionbar.ImmersionBar
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.OnLoginStateChangeListener
import egnc.moh.base.account.model.Model
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.compone.GlideApp
import egnc.moh.base.pages.SimpleStateFragment
import egnc.moh.base.utils.CommonUtils
import egnc.moh.base.view.LoadingButton
import egnc.moh.obdetia.compone.HelpCenterClickListener
import egnc.moh.obdetia.login.activities.RegularLoginActivity
import egnc.moh.obdetia.login.vm.LoginViewModel
import egnc.moh.obdetia.model.PhoneLogin
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.view.HelpCenterView

abstract class AbsRegularLoginFragment: SimpleStateFragment(), OnLoginStateChangeListener {

    enum class Type {
        TYPE_PWD,
        TYPE_VC
    }

    /**
     * Set from loinType() in initData. Until then it defaults to TYPE_PWD.
     */
    private var loginType: Type = Type.TYPE_PWD
    protected lateinit var loginModel: LoginViewModel
    private lateinit var fl_login_content: FrameLayout
    private lateinit var btn_switch_login_via: Button
    private lateinit var tv_user_id: TextView
    protected lateinit var btn_login: LoadingButton
    private lateinit var hcv_help_center: HelpCenterView
    private lateinit var iv_face: ImageView
    override fun setListener() {
        super.setListener()
        // Computed once when the listeners are set: "code" for TYPE_VC and "pwd" otherwise. It
        // tags every click event and the login-ways route.
        var pageType = "code"

        if (loginType == Type.TYPE_PWD) {
            pageType = "pwd"
        }
        btn_switch_login_via.setOnClickListener {
            uploadClickEvent("switchMethod", mutableMapOf("loginMethod" to pageType))
            (mActivity as RegularLoginActivity).setUploadBySelf(false)
            // The result comes back to RegularLoginActivity.onActivityResult, which maps
            // "choose_key" to a page.
            ARouter.getInstance().build("/main/login_ways").addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .withString("loginMethod", pageType).navigation(mActivity, 1100)
        }
        viewContainer.toolbar.setNavigationOnClickListener {
            uploadClickEvent("back", mutableMapOf("loginMethod" to pageType))
            mActivity.finish()

        }
        hcv_help_center.setOnClickListener {
            uploadClickEvent("helpCenter", mutableMapOf("loginMethod" to pageType))
            HelpCenterClickListener(false).onClick(it)
        }
    }

    protected fun login(loginType: Type, input: String, sceneCode: Int) {
        // Ignores repeated taps while a request is in flight. The spinner is stopped only by
        // onLoginStateChange or by the no-user branch below.
        if (btn_login.isLoading()) {
            return
        }
        btn_login.startLoading()
        // The login call uses "vcode", while the analytics pageType uses "code".
        val loginMethod = if (loginType == Type.TYPE_VC) "vcode" else "pwd"
        val currentUser = AccountManager.getInstance().getCurrentUser()
        // Region and mobile come from the stored current user. input carries only the password or
        // the code.
        if (currentUser != null) {
            AccountManager.getInstance().login(
                PhoneLogin(
                    loginMethod, currentUser.regionCode,
                    currentUser.mobile, input, sceneCode
                )
            )
        } else {
            // Nothing is sent without a current user, so the spinner is stopped here.
            btn_login.stopLoading()
        }
    }

    override fun initData() {
        super.initData()
        loginType = loinType()
        // The ViewModel is scoped to this fragment and created through the app's Application.
        loginModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(
            App.getApp() as Application
        )).get(LoginViewModel::class.java)
    }

    override fun initView() {
        super.initView()
        ImmersionBar.with(this).statusBarDarkFont(true).init()
        fl_login_content = findViewById(R.id.fl_login_content) as FrameLayout
        btn_switch_login_via = findViewById(R.id.btn_switch_login_via) as Button
        tv_user_id = findViewById(R.id.tv_user_id) as TextView
        btn_login = findViewById(R.id.btn_login) as LoadingButton
        iv_face = findViewById(R.id.iv_face) as ImageView
        hcv_help_center = findViewById(R.id.hcv_help_center) as HelpCenterView
        // 0 means the subclass adds no inner layout.
        if (getLayoutIdChild() != 0) {
            val inflater = LayoutInflater.from(mActivity)
            // Inflating with attachToRoot false still gives the view FrameLayout params, which are
            // then forced to fill the slot before adding.
            val inflate = inflater.inflate(getLayoutIdChild(), fl_login_content, false)
            inflate.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            inflate.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            fl_login_content.addView(inflate, inflate.layoutParams)
        }
        val currentUser = AccountManager.getInstance().getCurrentUser()
        if (currentUser != null) {
            GlideApp.with(this).load(currentUser.profilePicLink).placeholder(R.mipmap.face_pic).into(iv_face)
            tv_user_id.text = CommonUtils.mobileEncryptWithFormat(currentUser.regionCode, currentUser.mobile)
        }
        btn_login.text = ResourceManager.getString(mActivity,R.string.login)
        btn_switch_login_via.text = ResourceManager.getString(mActivity,R.string.switch_method)
    }

    abstract fun loinType(): Type
    abstract fun getLayoutIdChild(): Int
    abstract fun showError(errorMsg: String?)
    abstract fun hideError()

    /**
     * Final, so every subclass uses the shared base layout and adds its own part only through
     * getLayoutIdChild.
     */
    final override fun resLayoutId(): Int {
        return R.layout.activity_regular_login_base
    }

    override fun adjustMarginId(): Int {
        return R.id.iv_face
    }

    /**
     * A null state skips all branches and only stops the spinner.
     */
    override fun onLoginStateChange(login: Model.UserData?) {
        login?.run {
            when(loginStatus) {
                "FAILED" -> {
                    showError(errorMsg)
                }
                "GO_CERTIFY" -> {
                    ARouter.getInstance().build("/main/obdetiaAuthenticationEntry")
                        .withString("memberId", login.userInfo?.memberId)
                        .navigation()
                }
                else -> {
                    // Any status other than FAILED or GO_CERTIFY clears the error.
                    hideError()
                }
            }
        }
        btn_login.stopLoading()
    }

    override fun onResume() {
        super.onResume()
        // Paired with removal in onPause. Under the pager's resume-only-current behavior, only the
        // visible login page handles state changes.
        AccountManager.getInstance().addOnLoginStateChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        AccountManager.getInstance().removeOnLoginStateChangeListener(this)
    }
}
