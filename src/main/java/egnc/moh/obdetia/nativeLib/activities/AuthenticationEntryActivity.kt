/*
 * Shows a member's verification methods, loaded through two view models, and sends the chosen one
 * either to a web login or to a native identity or OCR route. Intent extras read in initData fix
 * the member, the source page and the page type; setListener registers event-bus observers before
 * loading data, so results that later screens post are caught here. Web methods clear the issuer's
 * cookies and open an in-app WebView, while a URL dispatcher catches scheme links and hands them
 * to an external app. A "NAM" bus result opens the password page, and the later "Set_Password"
 * result is routed by page type into an activity result, a finish back to this screen or another
 * bus post.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.TextUtils
import android.webkit.CookieManager
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.ViewModelProvider
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.GsonUtils
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.ResponseObservable
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import com.welvolor.toast.EvydToast
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.base.view.MultiStateView
import egnc.moh.base.web.WebViewUrlDispatcher
import egnc.moh.obdetia.login.SceneActivity
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.adapter.AuthEntryAdapter
import egnc.moh.obdetia.nativeLib.model.AuthEntryBean
import egnc.moh.obdetia.nativeLib.model.MemberInfo
import egnc.moh.obdetia.nativeLib.viewmodel.AuthEntryViewModel
import egnc.moh.obdetia.nativeLib.viewmodel.MemberViewModel
import egnc.moh.obdetia.scheme.LoginNative

class AuthenticationEntryActivity: SceneActivity() {
    private lateinit var mMemberVM: MemberViewModel
    /**
     * Filled only when getMemberInfo succeeds and null until then, so an identity tap before that
     * does nothing and getResetPWDSuccessTitle returns null.
     */
    private var mMemberInfo: MemberInfo? = null
    private lateinit var mAuthEntryVM: AuthEntryViewModel

    private lateinit var mAuthMethodRv: RecyclerView
    private var mAuthEntryAdapter: AuthEntryAdapter? = null
    private lateinit var mAuthSelectTipTv: TextView

    lateinit var mMemberId: String
    private lateinit var mPageFrom: String
    private var isMemberForgetPwd = false
    private lateinit var mPageType: String
    private lateinit var mNamType: String
    private lateinit var mIdType: String
    /**
     * The adapter callback looks entries up here by position, so this must be the same list, in
     * the same order, that was given to the adapter.
     */
    private var mAuthEntryList: List<AuthEntryBean>? = null
    private var mResetPwdNoLogin: Boolean = false

    /**
     * Copied from the tapped identity entry and sent as "show_agreement" on both native routes; it
     * stays 0 until an identity entry is tapped.
     */
    private var mShowAgreement = 0

    /**
     * mNamUrl, mNamTitle, mSelectAuthType and mIss are set together when a web entry is tapped,
     * and the "Reload" event reuses them, so a reload reopens the last chosen entry.
     */
    private var mNamUrl = ""
    private var mNamTitle = ""
    private var mSelectAuthType = ""
    private var mIss = ""

    companion object {
        const val TAG = "AuthenticationEntryActivity_TAG"

        const val MEMBER_ID = "memberId"
        const val PAGE_FROM = "page_from"
        const val FROM_REGISTER = "from_register"
        const val FROM_RESET = "from_reset"
        const val FROM_PARENT_VERIFY = "from_parent_verify"
        const val FROM_WEB_AUTH = "from_web_auth"
        const val FROM_ADD_NEWBORN_MEMBER = "from_add_newborn_member"
        const val PAGE_TYPE = "pageType"
        const val NAM_TYPE = "nam_type"
        const val ID_TYPE = "id_type"
        const val RESET_PWD_NO_LOGIN = "resetPwdNoLogin"
        /**
         * Used only when the OCR route is started from a Flutter caller; onActivityResult acts
         * only on this code.
         */
        const val REQUEST_CODE = 10010
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_authentication_entry
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .navigationBarColor(R.color.white)
            .statusBarColor(R.color.cFFFCFDFF)
            .fitsSystemWindows(true)
            .init()
    }

    /**
     * Extras fall back to defaults, so a missing page_from counts as from_register, pageType as
     * "default" and nam_type as "check". An empty member id closes the screen, and the toast is
     * skipped only when isFromResetPwdNoLogin is true.
     */
    override fun initData() {
        super.initData()
        // Gives the title a value before any entry is tapped; the click handler overwrites it for
        // each web entry.
        mNamTitle = ResourceManager.getString(this, R.string.nam_title)
        mAuthEntryVM = ViewModelProvider(
            this, ViewModelProvider.AndroidViewModelFactory(App.app)
        )[AuthEntryViewModel::class.java]

        mMemberVM = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory(App.app)
        )[MemberViewModel::class.java]

        mMemberId = intent.getStringExtra(MEMBER_ID) ?: ""
        mPageFrom = intent.getStringExtra(PAGE_FROM) ?: FROM_REGISTER
        mPageType = intent.getStringExtra(PAGE_TYPE) ?: "default"
        mNamType = intent.getStringExtra(NAM_TYPE) ?: "check"
        mIdType = intent.getStringExtra(ID_TYPE) ?: ""
        isMemberForgetPwd = intent.getBooleanExtra("isMemberForgetPwd", false)
        // Only decides whether the toast is shown; the separate RESET_PWD_NO_LOGIN value is the
        // one sent on to the password and identity routes.
        val isFromResetPwdNoLogin = intent.getBooleanExtra("isFromResetPwdNoLogin", false)
        mResetPwdNoLogin = intent.getBooleanExtra(RESET_PWD_NO_LOGIN, false)
        EvydLog.d(TAG, "input mResetPwdNoLogin:" + mResetPwdNoLogin)

        if (TextUtils.isEmpty(mMemberId)) {
            if (!isFromResetPwdNoLogin) {
                EvydToast.showShort("MemberId is null")
            }
            finish()
        }
        setRealPageName("Authentication_Method")
        setModuleId("Authentication")
    }

    override fun initView() {
        super.initView()
        mAuthMethodRv = findViewById(R.id.rv_auth_methods_list)
        mAuthMethodRv.layoutManager = LinearLayoutManager(this)
        mAuthSelectTipTv = findViewById(R.id.rv_auth_method)
    }

    override fun setListener() {
        super.setListener()

        // Both observers are bound to this activity's lifecycle and are registered before any data
        // load or navigation, so results from the screens opened later reach this activity.
        registerNamObserve()
        registerSetPwdObserver()

        loadPageData()
        viewContainer.toolbar.setNavigationOnClickListener {
            uploadClickEvent("back", null)
            // Web-auth callers get RESULT_OK with status 0, meaning not completed; every other
            // page type closes without setting a result.
            if (mPageType == FROM_WEB_AUTH) {
                val intent = Intent()
                intent.putExtra("status", 0)
                setResult(RESULT_OK, intent)
            }
            finish()
        }
        // Added to the shared dispatcher registry here and removed again in onDestroy.
        WebViewUrlDispatcher.addDispatcher(mBruneiIdPageDispatcher)
    }


    /**
     * Claims the URL by returning true as soon as it contains any entry of didSchemes, even when
     * no jump is made or the jump throws; for a URL with no match it returns false.
     */
    private val mBruneiIdPageDispatcher = object : WebViewUrlDispatcher.UrlDispatcher {
        override fun dispatch(url: String): Boolean {
            EvydLog.d(TAG, "mBruneiIdPageDispatcher's url-->" + url)
            val schemes = resources.getStringArray(R.array.didSchemes)
            for (scheme in schemes) {
                if (url.contains(scheme)) {
                    EvydLog.d(TAG, "url含有scheme：$scheme")
                    EvydLog.d(TAG, "命中跳转到bruneiId app的 scheme")
                    val isBruneiIDAppInstalled = checkBruneiIDAppInstalled()
                    val param = HashMap<String, Any>()
                    param["pageId"] = "AuthenticationEntryActivity"
                    param["cTitle"] = "BruneiID App Jump"
                    if (isBruneiIDAppInstalled) {
                        EvydLog.d2File(TAG, "已安装bruneiId app,即将跳转...")
                        val paramExt = HashMap<String, Any>()
                        try {
                            // The package lookup result is only reported here; it does not decide
                            // whether the jump is tried.
                            paramExt["isBruneiIDInstalled"] = realCheckBruneiIDAppInstalled()
                            LogReportUtils.getInstance()
                                .addDefaultLog("jump_to_brunei_id_app", param, paramExt)
                            val intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            startActivity(intent)
                        } catch (e: Exception) {
                            val errMsg: String = e.message ?: "UNKNOWN EXCEPTION"
                            EvydLog.d2File(TAG, "BruneiID跳转错误-->$errMsg")
                            paramExt["jump_exception"] = errMsg
                            LogReportUtils.getInstance()
                                .addDefaultLog("jump_to_brunei_id_app", param, paramExt)
                        }
                    } else {
                        EvydLog.d2File(TAG, "未安装bruneiId app....")
                    }
                    return true
                }
            }
            return false
        }
    }

    private fun checkBruneiIDAppInstalled(): Boolean {
        return true;
    }

    /**
     * Checks each name in didPackageNames in order and returns true for the first one
     * PackageManager resolves; any lookup exception counts as not installed, and an empty array
     * gives false.
     */
    private fun realCheckBruneiIDAppInstalled(): Boolean {
        val packageNames: Array<String> =
            resources.getStringArray(R.array.didPackageNames);

        val isAppInstalled: (String) -> Boolean = { packageName ->
            try {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.GET_ACTIVITIES
                ) != null;
            } catch (e: Exception) {
                false
            }
        }

        packageNames.forEach { pkgName ->
            if (isAppInstalled(pkgName)) {
                EvydLog.d(TAG, "$pkgName 已经被安装");
                // forEach is inline, so this return leaves realCheckBruneiIDAppInstalled itself
                // instead of only the lambda.
                return true;
            }
        }
        return false;
    }

    /**
     * For the OCR route started with REQUEST_CODE by a Flutter caller, the boolean "data" extra is
     * relayed to ResponseObservable under the fromFlutter key, false when there is no result
     * intent, and the screen closes; without a Flutter key nothing happens.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE) {
            val fromFlutter: String? = fromFlutter
            if ((fromFlutter != null) && (fromFlutter.isNotEmpty())) {
                ResponseObservable.getInstance()
                    .reportResponse(fromFlutter, SchemeResponse(data?.getBooleanExtra("data", false) ?: false))
                finish()
            }
        }
    }

    private fun loadPageData() {
        mAuthSelectTipTv.text = ResourceManager.getString(this, R.string.authentication_method)
        // The loading state is cleared only when the member-info result arrives, success or not; a
        // failed list request just leaves the list empty.
        viewContainer.multiStateView.setMode(0)
        viewContainer.multiStateView.viewState = MultiStateView.ViewState.LOADING
        // Nullable call: when the view model returns no LiveData, no list is ever shown.
        mAuthEntryVM.getAuthenticationList(mMemberId, mNamType)?.observe(this,
            SimpleObserverFactory.wrap {
                if (it != null && it.isSuccess()) {
                    handleCertificateConfigData(it.data as List<AuthEntryBean>)
                }
            })
        mMemberVM.getMemberInfo(mMemberId).observe(this,
            SimpleObserverFactory.wrap {
                viewContainer.multiStateView.viewState = MultiStateView.ViewState.CONTENT
                if (it.isSuccess()) {
                    mMemberInfo = it.data as MemberInfo?
                }
            })
    }

    /**
     * Builds a new adapter on every call. Its click callback maps certifyType: "nam" and
     * "digital_id" open the web flow, "identity" opens the native flow, and any other type is
     * ignored.
     */
    private fun handleCertificateConfigData(data: List<AuthEntryBean>) {
        mAuthEntryList = data;

        // region  authEntryBeans
        mAuthEntryAdapter = AuthEntryAdapter { position: Int ->
            val authEntryBean = mAuthEntryList?.get(position)
            when (authEntryBean?.certifyType) {
                "nam", "digital_id" -> {
                    EvydLog.d(TAG, "authEntryBean.certifyType-->" + authEntryBean.certifyType)
                    EvydLog.d(TAG, "authEntryBean.url-->" + authEntryBean.url)
                    mNamUrl = authEntryBean.url
                    // A "digital_id" entry gets bid_nav_title, and a "nam" entry gets nam_title as
                    // the WebView title.
                    mNamTitle = if (authEntryBean.certifyType == "nam") {
                        ResourceManager.getString(this, R.string.nam_title)
                    } else {
                        // BID的导航头
                        ResourceManager.getString(this, R.string.bid_nav_title)
                    }
                    mSelectAuthType = authEntryBean.certifyType
                    mIss = authEntryBean.iss
                    if (authEntryBean.certifyType == "digital_id") {
                        uploadClickEvent("BruneiID", null)
                    } else {
                        uploadClickEvent("eDarussalam", null)
                    }
                    goNamAuth()
                }

                "identity" -> {
                    mShowAgreement = authEntryBean.showIdentityAgreement
                    onIdentityClick()
                }
            }
        }
        // endregion
        mAuthMethodRv.adapter = mAuthEntryAdapter
        mAuthEntryAdapter?.setData(data)
    }

    /**
     * Needs member info, because the card number and country come from it. For example, idType
     * "passport" sends the passport value, and an unknown idType falls back to icNumber.
     * is_register is true for every source except from_reset. An empty id type chooses the
     * reset-password route, and any other id type chooses the OCR route.
     */
    private fun onIdentityClick() {
        if (mMemberInfo != null) {
            // A null field stays null, so card_number is passed as null rather than text.
            val idNumber = when(mMemberInfo?.idType) {
                "icNumber" -> mMemberInfo?.icNumber
                "birthCertificateId" -> mMemberInfo?.birthCertificateId?.toString()
                "passport" -> mMemberInfo?.passport?.toString()
                else -> mMemberInfo?.icNumber?.toString()
            }
            val is_register = mPageFrom != FROM_RESET
            uploadClickEvent("identity", null)

            if (TextUtils.isEmpty(mIdType)) {
                val postcard: Postcard =
                    ARouter.getInstance()
                        .build("/main/reset_pwd_auth")
                        .withInt("show_agreement", mShowAgreement)
                        .withInt("key_scene_code", scene)
                        .withString("key_flutter", fromFlutter)
                        .withString("card_number", idNumber)
                        .withString("country", mMemberInfo?.nationality)
                        .withString("member_id", mMemberId)
                        .withParcelable("member_info", mMemberInfo)
                        .withBoolean("is_register", is_register)
                        .withBoolean("resetPwdNoLogin", mResetPwdNoLogin)
                        .withBoolean("isMemberForgetPwd", isMemberForgetPwd)
                        .withString("successTitle", getResetPWDSuccessTitle())
                postcard.navigation();

            } else {
                // Unlike the reset route, this route takes member_id from mMemberInfo instead of
                // mMemberId and does not send isMemberForgetPwd.
                val postcard: Postcard =
                    ARouter.getInstance()
                        .build("/main/ocr_recognition")
                        .withInt("show_agreement", mShowAgreement)
                        .withInt("key_scene_code", scene)
                        .withString("key_flutter", fromFlutter)
                        .withString("id_type", mIdType)
                        .withString("card_number", idNumber)
                        .withString("country", mMemberInfo?.nationality)
                        .withString("member_id", mMemberInfo?.memberId)
                        .withParcelable("member_info", mMemberInfo)
                        .withBoolean("is_register", is_register)
                        .withBoolean("resetPwdNoLogin", mResetPwdNoLogin)
                        .withString("successTitle", getResetPWDSuccessTitle())
                // Flutter callers start the route for a result so that onActivityResult can relay
                // it; others use plain navigation.
                if ((fromFlutter != null) && (fromFlutter!!.isNotEmpty())) {
                    postcard.navigation(this, REQUEST_CODE)
                } else {
                    postcard.navigation();
                }

            }
        }
    }

    /**
     * Does nothing while no web entry has been chosen. The options map is sent as JSON, and the
     * issuer's cookies are cleared first so the page does not reuse an earlier session.
     */
    private fun goNamAuth() {
        if (!TextUtils.isEmpty(mNamUrl)) {
            val mapPath = hashMapOf(
                "fixed_title" to "yes",
                "title" to mNamTitle,
                "full_screen" to "no",
                "title_bar" to "yes"
            )
            processCookieDelete();
            EvydEnvironment.openSelfWebView(mNamUrl, GsonUtils.toJson(mapPath));
        }
    }

    /**
     * mIss is used as the cookie URL. Each cookie in the "name=value; name=value" string is set
     * again with an empty value and a past expiry, which removes it. For example, "a=1; b=2"
     * splits into "a=1" and " b=2", and trimming gives the names a and b; flush then writes the
     * change to storage.
     */
    private fun processCookieDelete() {
        EvydLog.d(TAG, "processCookieDelete start when mIss-->" + mIss)
        if (TextUtils.isEmpty(mIss)) {
            EvydLog.d(TAG, "mIss is empty, no need to delete cookies")
            return
        }
        val cookieManager = CookieManager.getInstance()
        val cookies = cookieManager.getCookie(mIss)
        cookies?.let {
            val splitCookies = it.split(";")
            EvydLog.d(TAG, "cookies count-->${splitCookies.size}")
            for (cookie in splitCookies) {
                val cookieParts = cookie.split("=")
                if (cookieParts.isNotEmpty()) {
                    val cookieName = cookieParts[0].trim()
                    cookieManager.setCookie(mIss, "$cookieName=; Expires=Thu, 01 Jan 1970 00:00:00 GMT")
                }
            }
            cookieManager.flush()
        } ?: EvydLog.d(TAG, "cookie is null for $mIss")
        // Read again only so the remaining count can be logged.
        val cookieListAfterDelete = cookieManager.getCookie(mIss)
        cookieListAfterDelete?.let {
            EvydLog.d(TAG, "cookieList after delete count-->${it.split(";").size}")
        } ?: EvydLog.d(TAG, "cookie is null after delete for $mIss")
    }

    /**
     * Handles web-login results: "success" opens the password page, "failure" opens the failure
     * page with the chosen type, "Reload" reopens the last web entry, and any other string is
     * ignored.
     */
    private fun registerNamObserve() {
        LiveEventBus.get("NAM", String::class.java)
            .observe(this) { s: String ->
                if (s == "success") {
                    EvydLog.d2File(TAG, "nam or bruneiID auth success");
                    var type = "set_certified_pwd";
                    // From reset, the password page is opened in reset mode instead of set mode.
                    if (mPageFrom == FROM_RESET) {
                        type = "reset_certified_pwd_by_auth";
                    }
                    LoginNative.getInstance().openPasswordPage(
                        mResetPwdNoLogin, type, mMemberId, "nam", null, null, scene, getResetPWDSuccessTitle(), isMemberForgetPwd
                    ) { needSuccessCallback: Boolean ->
                        // only notify native listeners when not launched from Flutter
                        if (((fromFlutter == null) || (fromFlutter!!.length <= 0)) && (needSuccessCallback)) {
                            // This activity also observes "Set_Password" in
                            // registerSetPwdObserver, so a successful set comes back here to be
                            // routed.
                            if (type == "set_certified_pwd") {
                                EvydLog.d("Set_Password_Bus_Tracker", "AuthenticationEntryActivity_NAM post true")
                                LiveEventBus.get<Any>("Set_Password").post(true);
                            } else {
                                EvydLog.d("Forgot_Password_Bus_Tracker", "AuthenticationEntryActivity_NAM post true")
                                LiveEventBus.get<Any>("Forgot_password").post(true);
                            }
                        }
                    }
                } else if (s == "failure") {
                    EvydLog.d2File(TAG, "nam or bruneiID auth failure");
                    ARouter.getInstance()
                        .build("/main/auth_nam_fail")
                        .withString("key_auth_type", mSelectAuthType)
                        .navigation()
                } else if (s == "Reload") {
                    EvydLog.d2File(TAG, "nam or bruneiID auth reload");
                    goNamAuth()
                }
            }
    }

    /**
     * Non-null only for web-auth callers, owner members (isOwner() == 1) or "from_pwd_policy"; it
     * uses the same test as the success branch of registerSetPwdObserver.
     */
    private fun getResetPWDSuccessTitle(): String? {
        return if ((mPageType == FROM_WEB_AUTH) ||
            ((mMemberInfo != null) && (mMemberInfo?.isOwner() == 1)) ||
            ("from_pwd_policy"==mPageType)) {
            ResourceManager.getString(this, R.string.set_success_tips)
        } else {
            null
        }
    }
    /**
     * On true: parent verify closes the screens above this one and posts to parent_verify_bus; web
     * auth, owner or password policy go to setPwdSuccess; anything else posts an Add_member intent
     * with status 1 and the member id. On false: web auth returns status 0 and closes, password
     * policy posts 0, and anything else closes the screens above this one.
     */
    private fun registerSetPwdObserver() {
        LiveEventBus.get("Set_Password", Boolean::class.java)
            .observe(this) { aBoolean: Boolean ->
                EvydLog.d("Set_Password_Bus_Tracker", "AuthenticationEntryActivity_registerSetPwdObserver receive " + java.lang.Boolean.toString(aBoolean))
                if (aBoolean) {
                    if (mPageType == FROM_PARENT_VERIFY) {
                        ActivityUtils.finishToActivity(this, false)
                        LiveEventBus.get<Any>("parent_verify_bus").post(true)
                    } else if ((mPageType == FROM_WEB_AUTH)||
                        (mMemberInfo != null) &&(mMemberInfo?.isOwner() == 1) ||
                        ("from_pwd_policy"==mPageType)) {
                        setPwdSuccess()
                    } else {
                        val intent = Intent()
                        intent.putExtra("status", 1)
                        intent.putExtra(MEMBER_ID, mMemberId)
                        EvydLog.d("Add_member_bus_track", "AuthenticationEntryActivity_Set_Password_post", null)
                        LiveEventBus.get<Any>("Add_member").post(intent)
                    }
                } else {
                    if (mPageType == FROM_WEB_AUTH) {
                        ActivityUtils.finishToActivity(this, false)
                        val intent = Intent()
                        intent.putExtra("status", 0)
                        setResult(RESULT_OK, intent)
                        finish()
                    }else if("from_pwd_policy"==mPageType) {
                        LiveEventBus.get<Any>("Pwd_Policy").post(0);
                    }else {
                        ActivityUtils.finishToActivity(this, false)
                    }
                }
            }
    }

    /**
     * Web-auth callers get status 1 with RESULT_OK, and password policy gets a 1 on "Pwd_Policy".
     * Any other case, including an owner member, posts true on "Set_Password_Token".
     */
    private fun setPwdSuccess() {
        if (mPageType == FROM_WEB_AUTH) {
            ActivityUtils.finishToActivity(this, false)
            val intent = Intent()
            intent.putExtra("status", 1)
            setResult(RESULT_OK, intent)
            finish()
        }else if("from_pwd_policy"==mPageType) {
            LiveEventBus.get<Any>("Pwd_Policy").post(1);
        }else {
            LiveEventBus.get<Any>("Set_Password_Token").post(true);
        }
    }

    override fun title(): String {
        return ResourceManager.getString(this, R.string.authentication)
    }

    override fun hasTitle(): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in setListener.
        WebViewUrlDispatcher.removeDispatcher(mBruneiIdPageDispatcher)
    }
}
