/*
 * Runs a step-by-step verification flow for one member and hands the outcome back to whoever
 * opened this page. It reads business and member parameters from the launching intent and can
 * fetch the member list first. It then asks the server which steps the target member still needs,
 * and those step names are queued in mProcessQueue. Each step is carried out through a password
 * policy dialog or through a routed page for certification, info completion, biometric setup or
 * system biometric auth. Each routed page posts its result on the PWD_POLICY event, and mOptType,
 * the last page type opened, decides how that value is read. clearActivityStack routes back to
 * this page's own path with a type and result, which onNewIntent turns into reopening the dialog
 * or finishing through checkSuccess.
 */
package egnc.moh.obdetia.nativeLib.activities

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.DeviceUtils
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.ResponseObservable
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import com.welvolor.toast.EvydToast
import com.gyf.immersionbar.ImmersionBar
import com.jeremyliao.liveeventbus.LiveEventBus
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.BiometricPromptUtils
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.database.login.UserInfo
import egnc.moh.base.model.BaseBean
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.net.ApiClient
import egnc.moh.base.pages.SimpleStateActivity
import egnc.moh.base.utils.BioJumpUtils
import egnc.moh.base.utils.DateUtils
import egnc.moh.base.utils.FieldEncryption
import egnc.moh.base.view.MultiStateView
import egnc.moh.base.view.PasswordPolicyDialog
import egnc.moh.base.view.SkipBiometricDialog
import egnc.moh.base.web.manager.health.ConfigUtils
import egnc.moh.base.web.manager.switchMember.bean.CheckPwdModel
import egnc.moh.base.web.manager.switchMember.bean.MemberBean
import egnc.moh.base.web.manager.switchMember.interfaces.OnMemberOptListener
import egnc.moh.base.web.manager.switchMember.services.SkipBiometricService
import egnc.moh.base.web.manager.switchMember.services.SwitchMemberServices
import egnc.moh.obdetia.common.gotoH5AuthPage
import egnc.moh.obdetia.nativeLib.ApiService
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.model.MemberInfo
import egnc.moh.obdetia.nativeLib.model.PageFrom
import egnc.moh.obdetia.nativeLib.viewmodel.MemberViewModel
import egnc.moh.obdetia.scheme.LoginNative
import java.util.LinkedList
import java.util.Queue

/**
 * @包名 egnc.moh.obdetia.nativeLib.activities
 * @文件名 PwdPolicyActivity
 * @说明 密码策略页面，验证密码
 */
@Route(path = "/main/pwd_policy")
class PwdPolicyActivity : SimpleStateActivity() {

    /**
     * Server answer for the current target member: the step list, next step, finish flag and field
     * lists. Every successful needCheckPwd response replaces it whole, and handleNextSteps changes
     * only nextStep. It must be set before isFinish, checkBioStatus or either dialog runs, or the
     * lateinit access throws.
     */
    internal lateinit var mCheckPwdModel: CheckPwdModel
    /**
     * Members passed to the policy dialog. They come from the memberList extra, or
     * requestMemberList rebuilds them when fetchMember is 1.
     */
    private lateinit var mMemberList: List<MemberBean>
    /**
     * One reusable policy dialog. While it is showing, showPolicyDg and showOtherPolicyDg only
     * refresh it and keep its existing listener.
     */
    private var mPwdPolicyDialog: PasswordPolicyDialog? = null
    /**
     * When this is 1, the member list is fetched before the password check starts, and a failed
     * fetch finishes the page.
     */
    private var fetchMember = 0
    /**
     * Passed unchanged into every MemberBean built from the fetched list.
     */
    private var canSelectCurrentMember = 0

    /**
     * Pending step names in server order. The head is the step in progress, and handleNextSteps
     * polls it once that step is done.
     */
    private val mProcessQueue: Queue<String> = LinkedList<String>()

    /**
     * Type of the page gotoDestinationPage opened last. The PWD_POLICY observer uses it to read
     * incoming values. The initial PWD falls into the observer's else branch, which ends the flow
     * with false.
     */
    private var mOptType: ProcessType = ProcessType.PWD

    /**
     * Set after the forgot-password page reports 1. It is returned as the isForget extra.
     */
    private var isForgetStatus = false
    /**
     * Last non-empty password typed into a policy dialog. An empty input keeps the previous value.
     * It is returned as the password extra.
     */
    private var mCurrentMemberPwd = ""
    //鉴定状态
    private var mCertificateStatus = false

    /**
     * Set when the certify or fields page reports 2. It is returned as the addInfo extra.
     */
    private var isCompleteInfo = false

    private lateinit var mMemberVM: MemberViewModel
    /**
     * When true, requestBiometric skips the biometric setup offer and moves straight to the next
     * queued step.
     */
    private var skipLocalPath = false
    /**
     * Failed system biometric attempts. It is reset before each SYS_AUTH page opens, and the
     * password dialog appears once it reaches 5.
     */
    private var bioNumber = 0
    /**
     * Stops openFlutterSetPwdPage from opening a second page while one is already open. The page's
     * result callback clears it.
     */
    private var mFlutterPwdPageShowing = false

    companion object {
        const val LOG_TAG = "PwdPolicyActivity_LOG"
        /**
         * Channel name that routed pages post their step result to. registerSetPwdObserver listens
         * on it.
         */
        const val PWD_POLICY = "Pwd_Policy"

        /**
         * Extra key and value that tell the forgot, biometric setup and system auth pages that
         * this flow opened them.
         */
        const val FROM_PAGE = "from_page"
        const val FROM_PWD_POLICY = "from_pwd_policy"
        /**
         * onNewIntent type that opens the newborn password page, but only when the result is true.
         * The ReAuth_Complete listener sends it.
         */
        const val NEW_INTENT_TYPE_NEWBORN_REAUTH_COMPLETE = 3
    }

    /**
     * Created on first use by showSkipBiometricDialog and reused after that.
     */
    private var skipBiometricDialog: SkipBiometricDialog? = null

    /**
     * Sent as the type parameter of the skip request. This class only ever sends biometric.
     */
    enum class SkipType {
        biometric, pwd
    }

    /**
     * Step or page kinds. PWD, CERTIFY and FIELDS match the step names the server sends;
     * gotoDestinationPage opens a routed page for every kind except PWD.
     */
    enum class ProcessType {
        PWD, CERTIFY, FIELDS, LOCAL_AUTH, SYS_AUTH, FORGOT
    }


    /**
     * 需要检查密码的成员
     */
    internal lateinit var mMemberId: String

    /**
     * Sent with both needCheckPwd and checkPwd to identify the business call being authorised.
     */
    private lateinit var mBizCode: String

    private lateinit var mBizApiCode: String

    /**
     * mFrom and mRequestSource are added to checkPwd only when they are non-empty.
     */
    private lateinit var mFrom: String

    private lateinit var mRequestSource: String

    /**
     * A value of 1 turns on the skip-biometric prompt after a successful biometric password check.
     * mSource and mForget are only forwarded to the policy dialog.
     */
    private var mToday = 0
    private var mSource = 0
    private var mForget = 0

    private lateinit var mNamType: String //forgetPassWord对应的namType

    /**
     * When true, handleGoPwd shows the password dialog even for the signed-in owner, instead of
     * offering system biometric auth.
     */
    private var mForcePwd = false

    override fun getLayoutId() = R.layout.activity_pwd_policy

    override fun hasTitle(): Boolean {
        return false
    }

    override fun isTitleBarEnable() = false

    override fun initImmersionBar() {
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .navigationBarColor(egnc.moh.obdetia.nativeLib.R.color.white)
            .statusBarColor(egnc.moh.obdetia.nativeLib.R.color.cFFFCFDFF)
            .fitsSystemWindows(true)
            .init()
    }

    /**
     * Copies launch extras into fields. A missing string becomes "" and a missing int becomes 0,
     * so no lateinit string is left unset.
     */
    override fun initData() {
        super.initData()
        skipLocalPath = intent.getBooleanExtra("skipLocalPath", false)
        mMemberId = intent.getStringExtra("memberId") ?: ""
        mBizCode = intent.getStringExtra("bizCode") ?: ""
        mBizApiCode = intent.getStringExtra("bizApiCode") ?: ""
        // Unchecked cast of the serialized extra. A missing extra becomes an empty list.
        mMemberList = (intent.getSerializableExtra("memberList")
            ?: ArrayList<MemberBean>()) as List<MemberBean>
        mFrom = intent.getStringExtra("from") ?: ""
        mRequestSource = intent.getStringExtra("requestSource") ?: ""
        mToday = intent.getIntExtra("today", 0)
        mSource = intent.getIntExtra("source", 0)
        mForget = intent.getIntExtra("forget", 0)
        mNamType = intent.getStringExtra("pageFrom") ?: ""
        mForcePwd = intent.getBooleanExtra("forcePwd", false)
        fetchMember = intent.getIntExtra("fetchMember", 0)
        canSelectCurrentMember = intent.getIntExtra("canSelectCurrentMember", 0)
        // ViewModel scoped to this activity but built with the application-level factory.
        mMemberVM = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(App.app)).get(
            MemberViewModel::class.java)
    }

    /**
     * When fetchMember is 1, the needCheckPwd request and the step observer wait until the member
     * list has loaded. A failed load finishes the page without reporting any result.
     */
    override fun setListener() {
        super.setListener()

        if (fetchMember == 1) {
            requestMemberList {
                if (it.not())
                    finish()
                else
                    setListenerNext()
            }
        } else
            setListenerNext()

        // A re-authentication result arrives as an event. It is routed back through
        // clearActivityStack with type 3, so onNewIntent handles it like the other step results.
        LiveEventBus.get("ReAuth_Complete", Boolean::class.java).observe(this) {
            EvydLog.d(LOG_TAG, "ReAuth_Complete with result:$it")
            clearActivityStack(NEW_INTENT_TYPE_NEWBORN_REAUTH_COMPLETE, it)
        }
    }

    /**
     * Asks the server which steps mMemberId needs and starts the flow through switchMember. Any
     * failure ends the flow with false.
     */
    private fun setListenerNext() {

        requestNeedCheckPwd(object : retrofit2.Callback<BaseBean<CheckPwdModel>> {

            override fun onResponse(call: retrofit2.Call<BaseBean<CheckPwdModel>>,
                                    response: retrofit2.Response<BaseBean<CheckPwdModel>>) {
                //登录过期，直接退出登录
                val body = response.body()
                // A body code of 401 is checked before isSuccessful. The false result is reported
                // first, and the account is logged out after that.
                if (body?.code == 401) {
                    checkSuccess(false)
                    AccountManager.getInstance().logout()
                    return
                }

                // The !! reads run inside requestNeedCheckPwd's wrapper. If one throws, it is
                // forwarded to onFailure, which also ends the flow with false.
                if (response.isSuccessful && viewContainer != null) {
                    val body = response.body()!!
                    if (body.isSuccess) {
                        //显示内容
                        viewContainer.multiStateView
                            .viewState = MultiStateView.ViewState.CONTENT
                        val checkPwdModel = body.data!!
                        // switchMember also reassigns mMemberId to the server's targetMemberId.
                        switchMember(checkPwdModel)
                    } else {
                        checkSuccess(false)
                    }
                } else {
                    checkSuccess(false)
                }
            }

            override fun onFailure(call: retrofit2.Call<BaseBean<CheckPwdModel>>, t: Throwable) {
                checkSuccess(false)
            }
        })
        // Registered right after the request is queued, so the observer is in place before any
        // step page can post a result.
        registerSetPwdObserver()
    }

    /**
     * Opens the retrieve-password page and records FORGOT, so the observer reads the next
     * PWD_POLICY value as that page's result.
     */
    private fun onNormalForgotPwd(){
        gotoDestinationPage(ProcessType.FORGOT)
    }

    /**
     * Loads the member list and reports true only after mMemberList has been rebuilt. A null body
     * or null data reports false and shows content.
     */
    private fun requestMemberList(callback: (Boolean) -> Unit) {
        try {
            // Any exception from setting the view state is ignored, so the request is still sent.
            viewContainer.multiStateView
                .viewState = MultiStateView.ViewState.LOADING
        }catch (e:Exception){

        }

        val service = ApiClient.create(ApiService::class.java)

        val call = service!!.getMemberList()
        call.enqueue(object : retrofit2.Callback<BaseBean<Any?>?> {
            override fun onResponse(call : retrofit2.Call<BaseBean<Any?>?>,
                                     response : retrofit2.Response<BaseBean<Any?>?>) {
                val body = response.body()
                if (body == null) {
                    callback.invoke(false)
                    viewContainer.multiStateView.viewState = MultiStateView.ViewState.CONTENT
                } else {
                    if (body.data == null) {
                        callback.invoke(false)
                        viewContainer.multiStateView
                            .viewState = MultiStateView.ViewState.CONTENT

                    } else {
                        val data = body.data
                        // If data is not a List, neither the callback nor a view-state change
                        // happens.
                        if (data is List<*>) {
                            val tempMemberList = data as List<Map<String, *>>
                            val finalMemberList=   tempMemberList.map { item->

                                val imgFile: String = item["imgFile"]?.toString() ?: ""
                                val name: String = item["name"]?.toString() ?: ""
                                val relationShip: String = item["relationShip"]?.toString() ?: ""
                                // certificateStatus must be present and numeric. Every other field
                                // falls back to "" when it is missing.
                                val certificateStatus: Int = (item["certificateStatus"] as Number).toInt()
                                val todoCount: String = item["todoCount"]?.toString() ?: ""
                                val nickName: String = item["nickName"]?.toString() ?: ""
                                val memberId: String = item["memberId"]?.toString() ?: ""

                                MemberBean(
                                    imgFile,
                                    name,
                                    relationShip,
                                    certificateStatus,
                                    todoCount,
                                    nickName,
                                    memberId,
                                    canSelectCurrentMember
                                )
                            }.toList()

                            // The content state is not restored here. The next request in
                            // setListenerNext restores it when it answers.
                            mMemberList = finalMemberList

                            callback.invoke(true)
                        }
                    }
                }
            }

            // Any exception from the view or the callback is swallowed here.
            override fun onFailure(call : retrofit2.Call<BaseBean<Any?>?>, t: Throwable) {
                try {
                    viewContainer.multiStateView.viewState = MultiStateView.ViewState.CONTENT

                    t.printStackTrace()
                    callback.invoke(false)
                } catch (e: Exception) {
                }
            }
        })

    }

    /**
     * 处理密码的下一步操作
     */
    fun handlePwdPlicy(optField: String?) {
        // Closes any showing dialog first. For example, "PWD" starts the biometric check,
        // "CERTIFY" opens the certification page, and null or an unknown step ends the flow with
        // false.
        closePwdDialog()
        when (optField) {
            "PWD" -> requestBiometric()

            "CERTIFY" -> gotoDestinationPage(ProcessType.CERTIFY)

            "FIELDS" -> gotoDestinationPage(ProcessType.FIELDS)

            else -> {
                clearActivityStack(2, false)
            }
        }
    }

    /**
     * 切换成员密码验证
     */
    internal fun switchMember(checkMember: CheckPwdModel) {
        // Entry point for a fresh server answer and for a member picked in the dialog. It adopts
        // the server's target member and model before any check reads them.
        mMemberId = checkMember.targetMemberId
        mCheckPwdModel = checkMember
        // With the biometric ignore type: codes 0 and 1 open the other-policy dialog in LOCAL_AUTH
        // mode, code 2 opens it in finish-with-true mode, and code 3 reports success at once
        // without showing a dialog.
        if (checkMember.ignorePwdVerifyType == "biometric") {
            when (biometricHasSetAndChange()) {
                0 -> {//生物识别有改变
                    showOtherPolicyDg(1)
                }
                1 -> {//生物识别未开启
                    showOtherPolicyDg(1)
                }
                2 -> {//生物识别不可用
                    showOtherPolicyDg(2)
                }
                else -> {
                    checkSuccess(true)
                    return
                }
            }
            // The process is already finished, but the dialog stays open. The queue is filled so
            // that later steps can use it.
            if (isFinish()) {
                saveProcessToQueue()
                return
            }
        }
        // No dialog is needed and the server marks the process finished, so the flow succeeds
        // straight away.
        if (isFinish()) {
            checkSuccess(true)
            return
        }
        // The queue must be filled before handleOwnerLogic, because every later step polls it.
        saveProcessToQueue()
        handleOwnerLogic()
    }

    /**
     * 将进度放入队列
     */
    internal fun saveProcessToQueue() {
        // Clearing first stops steps left from a previous member from mixing with the new list.
        mProcessQueue.clear()
        for (processType in mCheckPwdModel.processList) {
            mProcessQueue.offer(processType)
        }
    }


    private fun handleOwnerLogic() {
        // Only a password next step may go to system biometric auth. Any other step shows the
        // dialog for that step's type.
        if (mCheckPwdModel.nextStep == "PWD") {
            handleGoPwd()

        } else {
            showPolicyDg()
        }
    }

    /**
     * A callBack passed after the first call is ignored, because the existing dialog keeps its
     * first listener.
     */
    private fun showSkipBiometricDialog(callBack: SkipBiometricDialog.CommonDialogListener?) {
        skipBiometricDialog?.let {
            it.show()
        } ?: SkipBiometricDialog(this).let {
            skipBiometricDialog = it
            it.apply {
                setOnOptListener(callBack)
                show()
            }
        }
    }

    /**
     * Returns the encrypted password, or the encrypted unique device id when no password is given.
     */
    private fun isBiometricOrPsw(psw: String? = null): String {
        var pwd = psw?.let {
            FieldEncryption.encryption(it)
        }

        if (pwd == null)
            pwd = FieldEncryption.encryption(DeviceUtils.getUniqueDeviceId())

        return pwd
    }

    /**
     * Asks the server to let this member skip verification of the given type. On success, the skip
     * dialog closes and the queue moves on. Any rejection only shows a toast and leaves the dialog
     * open.
     */
    private fun toSkipBiometric(type: SkipType, psw: String? = null) {

        startLoading()

        val service = ApiClient.create(SkipBiometricService::class.java)
        val params = mutableMapOf<String, Any>()

        params["type"] = type
        // The only caller passes no password, so the code sent is the encrypted device id.
        params["code"] = isBiometricOrPsw(psw)
        params["memberId"] = mMemberId

        val call = service.fetchSkipBiometric(params)

        call.enqueue(object : retrofit2.Callback<BaseBean<Any?>?> {
            override fun onResponse(call : retrofit2.Call<BaseBean<Any?>?>,
                                     response : retrofit2.Response<BaseBean<Any?>?>) {
                stopLoading()
                if (response.isSuccessful) {
                    val body = response.body()!!
                    if (body.isSuccess) {
                        skipBiometricDialog?.dismiss()
                        handleNextSteps()
                    } else {
                        EvydToast.showShort(
                            ResourceManager.getString(
                                this@PwdPolicyActivity,
                                R.string.skip_bimmetric_error
                            )
                        )
                    }

                } else {
                    EvydToast.showShort(
                        ResourceManager.getString(
                            this@PwdPolicyActivity,
                            R.string.skip_bimmetric_error
                        )
                    )
                }
            }

            override fun onFailure(call : retrofit2.Call<BaseBean<Any?>?>, t: Throwable) {
                stopLoading()

                EvydToast.showShort(
                    ResourceManager.getString(
                        this@PwdPolicyActivity,
                        R.string.skip_bimmetric_error
                    )
                )
            }

        })
    }

    /**
     * Shows the dialog for mCheckPwdModel.nextStep, or updates the showing one to the current
     * member and step type.
     */
    private fun showPolicyDg() {
        val mPwdPolicyDialog = mPwdPolicyDialog
        if (mPwdPolicyDialog != null && mPwdPolicyDialog.isShowing) {
            mPwdPolicyDialog.updateView(mMemberId, getPolicyTypeByField(mCheckPwdModel.nextStep))
            return
        }
        // A new dialog is built only when none is showing. The member list and business parameters
        // are set once, at build time.
        this.mPwdPolicyDialog = PasswordPolicyDialog(this).apply {
            setPolicyType(getPolicyTypeByField(mCheckPwdModel.nextStep))
            configData(mMemberId, mMemberList)
            configBusinessParams(
                mBizCode, mBizApiCode, mFrom, mRequestSource, mToday, mSource, mForget
            )
            setOnOptListener(object : OnMemberOptListener {
                override fun onNext(pwd:String) {
                    // An empty pwd leaves mCurrentMemberPwd as it was.
                    if(!TextUtils.isEmpty(pwd)) mCurrentMemberPwd = pwd
                    this@PwdPolicyActivity.mPwdPolicyDialog?.dismiss()
                    // nextStep is read when the user clicks, not when the dialog is built, so
                    // handleNextSteps can change the step after the dialog already exists.
                    handlePwdPlicy(mCheckPwdModel.nextStep)
                }

                override fun onCancel() {
                    this@PwdPolicyActivity.mPwdPolicyDialog?.dismiss()
                    // Cancelling ends the whole flow with false through onNewIntent type 2.
                    clearActivityStack(2, false)
                }

                override fun onSwitchMember(checkMember: CheckPwdModel) {
                    switchMember(checkMember)
                }

                override fun onForgot() {
                    // Before leaving, the member's id type is checked to choose which
                    // forgot-password route to take.
                    checkNewbornAndGotoForgotPwd()
                }
            })
            show()
        }
    }

    /**
     * Fetches the member's info and picks a forgot-password route: "bnNumber" ids go to
     * gotoH5AuthPage with "pwd-alert", and every other id goes to the FORGOT page.
     */
    private fun checkNewbornAndGotoForgotPwd() {
        try {
            viewContainer.multiStateView
                .viewState = MultiStateView.ViewState.LOADING
        }catch (e:Exception){

        }
        mMemberVM.getMemberInfo(mMemberId).observe(this,
            SimpleObserverFactory.wrap<BaseBean<MemberInfo>>{

                try {
                    viewContainer.multiStateView
                        .viewState = MultiStateView.ViewState.CONTENT
                }catch (e:Exception){

                }

                // On an unsuccessful answer, the dialog stays open and nothing is routed.
                if (!it.isSuccess)
                    return@wrap
                val memberInfo = it.data
                mPwdPolicyDialog?.dismiss()
                if (TextUtils.equals("bnNumber", memberInfo?.idType)) {
                    gotoH5AuthPage(this@PwdPolicyActivity, mMemberId, "pwd-alert",
                        "PwdPolicyActivity")
                } else {
                    onNormalForgotPwd()
                }
            }
        )
    }

    /**
     * Same dialog as showPolicyDg, but its next button does not run handlePwdPlicy. Type 1 opens
     * biometric setup, and any other type ends the flow with true.
     */
    private fun showOtherPolicyDg(type: Int) {
        val mPwdPolicyDialog = mPwdPolicyDialog
        if (mPwdPolicyDialog != null && mPwdPolicyDialog.isShowing) {
            // If a dialog is already showing, the type passed here has no effect. The old listener
            // stays in place.
            mPwdPolicyDialog.updateView(mMemberId, getPolicyTypeByField(mCheckPwdModel.nextStep))
            return
        }
        this.mPwdPolicyDialog = PasswordPolicyDialog(this).apply {
            setPolicyType(getPolicyTypeByField(mCheckPwdModel.nextStep))
            configData(mMemberId, mMemberList)
            configBusinessParams(
                mBizCode, mBizApiCode, mFrom, mRequestSource, mToday, mSource, mForget
            )
            setOnOptListener(object : OnMemberOptListener {
                override fun onNext(pwd:String) {
                    if(!TextUtils.isEmpty(pwd)) mCurrentMemberPwd = pwd
                    this@PwdPolicyActivity.mPwdPolicyDialog?.dismiss()
                    // This is the type captured when the dialog was built.
                    if (type == 1) {
                        gotoDestinationPage(ProcessType.LOCAL_AUTH)
                    } else {
                        clearActivityStack(2, true)
                    }
                }

                override fun onCancel() {
                    this@PwdPolicyActivity.mPwdPolicyDialog?.dismiss()
                    clearActivityStack(2, false)
                }

                override fun onSwitchMember(checkMember: CheckPwdModel) {
                    switchMember(checkMember)
                }

                override fun onForgot() {
                    checkNewbornAndGotoForgotPwd()
                }
            })
            show()
        }
    }

    /**
     * Safe to call when no dialog exists or when it is already hidden.
     */
    private fun closePwdDialog() {
        val mPwdPolicyDialog = mPwdPolicyDialog
        if (mPwdPolicyDialog != null && mPwdPolicyDialog.isShowing) {
            mPwdPolicyDialog.dismiss()
        }
    }


    /**
     * Maps a step name to a dialog mode. Unknown names, including "LOCAL_AUTH", fall back to
     * password.
     */
    private fun getPolicyTypeByField(optField: String): PasswordPolicyDialog.PolicyType {
        return when (optField) {
            "PWD" -> PasswordPolicyDialog.PolicyType.password
            "CERTIFY" -> PasswordPolicyDialog.PolicyType.authentication
            "FIELDS" -> PasswordPolicyDialog.PolicyType.supplement
            else -> PasswordPolicyDialog.PolicyType.password
        }
    }


    /**
     * True only when processFinish converts to the int 1. For example, a processFinish of 1 means
     * finished and 0 means steps remain.
     */
    private fun isFinish(): Boolean {
        return mCheckPwdModel.processFinish.toInt() == 1
    }


    /**
     * biometricHasSetAndChange
     *  0 (有改变)
     *  1 (没有开启)
     *  2 (设备不可用)
     *  3 (其他)
     */
    private fun biometricHasSetAndChange(): Int {
        // With a local record: disabled biometrics give 2, enabled and changed give 0, and enabled
        // but unchanged give 3. Without a record: disabled gives 2, enabled with steps left gives
        // 1, and enabled with the process finished gives 3.
        val meRecord = BiometricPromptUtils.getMeRecord(mMemberId)
        val biosetting = checkBioStatus()
        var hasSet = 3
        if (meRecord) {
            if (biosetting["enable"] as Boolean == false) {
                hasSet = 2
            } else {
                if (biosetting["enable"] as Boolean) {
                    if (biosetting["changed"] as Boolean) {
                        hasSet = 0
                    }
                }
            }
        } else {
            if (biosetting["enable"] as Boolean == false) {
                hasSet = 2
            } else {
                if (!isFinish()) {
                    hasSet = 1
                }
            }
        }
        return hasSet
    }

    /**
     * Tells the server to drop this member's biometric skip, using the encrypted device id. Any
     * response clears the local record of when the skip dialog was last dismissed, and a failure
     * is ignored.
     */
    private fun cancelSkipSpw() {
        val service = ApiClient.create(SkipBiometricService::class.java)
        val params = mutableMapOf<String, Any>()

        params["type"] = "biometric"
        params["code"] = FieldEncryption.encryption(DeviceUtils.getUniqueDeviceId())
        params["memberId"] = mMemberId

        val call = service.fetchCancelSkipBiometric(params)

        call.enqueue(object : retrofit2.Callback<BaseBean<Any?>?> {
            override fun onResponse(call : retrofit2.Call<BaseBean<Any?>?>,
                                     response : retrofit2.Response<BaseBean<Any?>?>) {
                ConfigUtils.cleanRecordClickSkipBioDialogTime()
            }

            override fun onFailure(call : retrofit2.Call<BaseBean<Any?>?>, t: Throwable) {

            }

        })
    }

    /**
     * 生物识别已开启且发生改变时，取消跳过生物识别
     */
    private fun needCancelSkipBiometric(result: Map<String, Any>) {
        // Runs on every checkBioStatus call, so each read of a changed biometric set can send a
        // cancel request again.
        if (result["enable"] as Boolean && result["changed"] as Boolean && mCheckPwdModel.ignorePwdVerifyType == "biometric") {
            cancelSkipSpw()
        }
    }

    /**
     * Builds the same result as checkSuccess but skips finishToActivity. It is used when the
     * newborn password page returns.
     */
    private fun checkSuccessAfterFlutter(isSuccess: Boolean) {
        val intent = Intent()
        intent.putExtra("result", isSuccess)
        intent.putExtra("memberId", mMemberId)
        intent.putExtra("addInfo", isCompleteInfo)
        intent.putExtra("certificateStatus", mCertificateStatus)
        intent.putExtra("password", mCurrentMemberPwd)
        intent.putExtra("isForget", isForgetStatus)
        setResult(Activity.RESULT_OK, intent)

        // The result is also posted to ResponseObservable when the launcher supplied a non-empty
        // uuid. This lets non-activity callers receive it.
        val uri = getIntent().getStringExtra("uuid")
        if (uri != null && uri.length > 0) {
            ResponseObservable.getInstance().reportResponse(uri, SchemeResponse(intent))
        }
        finish()
        overridePendingTransition(0, 0)
    }
    internal fun checkSuccess(isSuccess: Boolean) {
        // Closes the activities above this page first, with false keeping this page, so that
        // finish() below returns the result to this page's caller.
        ActivityUtils.finishToActivity(this@PwdPolicyActivity, false)

        val intent = Intent()
        intent.putExtra("result", isSuccess)
        intent.putExtra("memberId", mMemberId)
        intent.putExtra("addInfo", isCompleteInfo)
        intent.putExtra("certificateStatus", mCertificateStatus)
        intent.putExtra("password", mCurrentMemberPwd)
        intent.putExtra("isForget", isForgetStatus)
        setResult(Activity.RESULT_OK, intent)

        val uri = getIntent().getStringExtra("uuid")
        if (uri != null && uri.length > 0) {
            ResponseObservable.getInstance().reportResponse(uri, SchemeResponse(intent))
        }
        finish()
        overridePendingTransition(0, 0)
    }

    /**
     * The signed-in owner, when not forced, with a local biometric record that is enabled and
     * unchanged goes to system biometric auth. Every other case shows the password dialog.
     */
    private fun handleGoPwd() {
        if (isOwnerMember() && !mForcePwd) {
            if (BiometricPromptUtils.getMeRecord(mMemberId)) {
                val bioState = checkBioStatus()
                when {
                    bioState["changed"] as Boolean -> {
                        showPolicyDg()

                    }
                    bioState["enable"] as Boolean -> {
                        bioNumber = 0
                        // The dialog is closed before the system auth page opens. If auth fails,
                        // it is shown again later.
                        closePwdDialog()
                        gotoDestinationPage(ProcessType.SYS_AUTH)

                    }
                    else -> {
                        showPolicyDg()
                    }
                }
            } else {
                showPolicyDg()
            }
        } else {
            showPolicyDg()
        }
    }


    /**
     * Turns the raw local status into a map with enable, status and changed entries, plus type in
     * most cases. Only status 3 sets enable to true, and a missing changed value counts as false.
     */
    private fun checkBioStatus(): Map<String, Any> {
        val result =
            BiometricPromptUtils.localUsableStatus

        val status = result["status"]
        val change = result["changed"]
        val checkStatus: MutableMap<String, Any> = mutableMapOf()
        //检查生物识别是否可用以及是否改变
        when (status) {

            3 -> {
                checkStatus["status"] = 3
                checkStatus["enable"] = true
                checkStatus["type"] = "common"
            }

            1 -> {
                checkStatus["status"] = 1
                checkStatus["enable"] = false
                checkStatus["type"] = "common"
            }

            0 -> {
                checkStatus["status"] = 0
                checkStatus["enable"] = false
            }

            2 -> {
                checkStatus["status"] = 2
                checkStatus["enable"] = false
                checkStatus["type"] = "common"
                // This is the only status that adds a current entry.
                checkStatus["current"] = "busy"
            }


            else -> {
                checkStatus["status"] = 0
                checkStatus["enable"] = false
                checkStatus["type"] = "other"
            }
        }

        change?.let {
            checkStatus["changed"] = it
        } ?: run {
            checkStatus["changed"] = false
        }

        // Has a side effect: it may send a request cancelling the biometric skip. It reads
        // mCheckPwdModel, so the model must be loaded before this runs.
        needCancelSkipBiometric(checkStatus)

        return checkStatus

    }


    /**
     * -2 and unknown codes show the dialog, and 0 checks the password with the device id. Each -1
     * only counts a failure until the 5th in a row, which shows the dialog.
     */
    private fun handleRequestBioAuth(result: Int) {
        when (result) {
            -2 -> showPolicyDg()
            //不匹配，超过尝试次数，显示输入密码弹窗
            -1 -> {
                // For example, the first four -1 results only count up, and the fifth shows the
                // dialog.
                bioNumber++
                if (bioNumber >= 5)
                    showPolicyDg()
            }
            // 验证通过
            0 -> requestBioCheckPwd()
            else -> showPolicyDg()
        }
    }

    /**
     * 生物识别验证通过后，以设备ID校验密码
     */
    private fun requestBioCheckPwd() {
        // Sends the encrypted device id as the password with checkType 1. If the device id is
        // empty, the method returns without any callback.
        val psw = DeviceUtils.getUniqueDeviceId()
        if (TextUtils.isEmpty(psw)) return
        val services = ApiClient.create(SwitchMemberServices::class.java)
        val params = hashMapOf<String, Any>()
        params["bizCode"] = mBizCode
        params["bizApiCode"] = mBizApiCode
        params["memberId"] = mMemberId
        params["ignorePwd"] = false
        params["password"] = FieldEncryption.encryption(psw)
        params["checkType"] = 1
        if (!TextUtils.isEmpty(mFrom)) {
            params["from"] = mFrom
        }
        if (!TextUtils.isEmpty(mRequestSource)) {
            params["requestSource"] = mRequestSource
        }
        services.checkPwd(params)
            .enqueue(object : retrofit2.Callback<BaseBean<Any?>> {

                override fun onResponse(call : retrofit2.Call<BaseBean<Any?>>,
                                         response : retrofit2.Response<BaseBean<Any?>>) {
                    if (response.isSuccessful) {
                        val body = response.body()!!
                        if (body.isSuccess) {
                            // When mToday is 1 and the skip dialog was not dismissed earlier
                            // today, the skip prompt is offered before the queue moves on.
                            if (mToday == 1) {
                                val localTime = ConfigUtils.getRecordClickSkipBioDialogTime()
                                if (DateUtils.isSameDay(localTime!!).not()) {
                                    showSkipBiometricDialog(object :
                                            SkipBiometricDialog.CommonDialogListener {
                                        //点击跳过指纹
                                        override fun skip() {
                                            toSkipBiometric(SkipType.biometric)
                                        }

                                        //点击不再提醒
                                        override fun dotSkip() {
                                            // The queue moves on, and dismissing the prompt today
                                            // stops it from showing again until another day.
                                            handleNextSteps()
                                            ConfigUtils.setRecordClickSkipBioDialogTime(System.currentTimeMillis())
                                        }
                                    })
                                } else {
                                    handleNextSteps()
                                }
                            } else {
                                handleNextSteps()
                            }
                        } else {
                            // A rejected check only shows the message, and the flow stays where it
                            // is.
                            EvydToast.showShort(body.msg?:"error")
                        }
                    } else {
                        // A transport-level error falls back to the password dialog.
                        showPolicyDg()
                    }
                }

                override fun onFailure(call : retrofit2.Call<BaseBean<Any?>>, t: Throwable) {
                    showPolicyDg()
                }
            })

    }

    /**
     * Runs after the password step is accepted. An owner with no local biometric record and
     * available biometrics is sent once to biometric setup. BioJumpUtils' flag stops repeat
     * offers, and every other case moves to the next step.
     */
    private fun requestBiometric() {
        if (isOwnerMember() && !skipLocalPath) {

            val localSetup = BiometricPromptUtils.getMeRecord(mMemberId)
            val bioState = checkBioStatus()

            if (localSetup) {
                handleNextSteps()
            } else if (bioState["enable"] as Boolean && !BioJumpUtils.getBitJumpState()) {
                BioJumpUtils.setBitJumpState(true)
                gotoDestinationPage(ProcessType.LOCAL_AUTH)
            } else {
                handleNextSteps()
            }
        } else {
            handleNextSteps()
        }
    }


    /**
     * Records mOptType before navigating, so the observer can tell which page a PWD_POLICY value
     * came from.
     */
    private fun gotoDestinationPage(type: ProcessType) {
        mOptType = type
        when (type) {
            // 忘记密码
            ProcessType.FORGOT -> ARouter.getInstance()
                .build("/main/retrieve_pwd")
                .withString(FROM_PAGE, FROM_PWD_POLICY)
                .withString("member_id", mMemberId)
                .withString("nam_type", mNamType)
                .navigation()

            ProcessType.CERTIFY ->
                ARouter.getInstance()
                    //鉴定页面
                    .build("/main/page_check_member")
                    .withString("memberId", mMemberId)
                    .withStringArrayList("fields", mCheckPwdModel.shortFields)
                    .withInt(
                        "key_page_form",
                        PageFrom.PWD.ordinal
                    )
                    .withInt(
                        "key_is_info_complete",
                        mCheckPwdModel.isInfoComplete
                    )
                    .withString("nam_type", mNamType)
                    .navigation()

            //完善信息页面
            ProcessType.FIELDS -> ARouter.getInstance()
                .build("/main/page_complete_info")
                .withString("memberId", mMemberId)
                .withStringArrayList("fields", mCheckPwdModel.shortFields)
                .withInt(
                    "key_page_form",
                    PageFrom.PWD.ordinal
                )
                .navigation()

            //生物识别解锁页面
            ProcessType.LOCAL_AUTH -> ARouter.getInstance()
                .build("/main/biometric_recognize")
                .withBoolean("showSkip", true)
                .withString(FROM_PAGE, FROM_PWD_POLICY)
                .navigation()

            //密码验证时，进行生物识别
            ProcessType.SYS_AUTH -> ARouter.getInstance()
                .build("/main/page_system_auth")
                .withString(FROM_PAGE, FROM_PWD_POLICY)
                .navigation()

            // PWD only records the type and does not navigate.
            ProcessType.PWD -> {
            }
        }
    }

    /**
     * The local record is set only when setup returns 0. The flow moves on whether setup succeeded
     * or not.
     */
    private fun handleRequestLocalAuth(status: Int) {
        BiometricPromptUtils.setMeRecord(mMemberId, status == 0)
        handleNextSteps()
    }

    /**
     * 处理流程队列中的下一步
     */
    internal fun handleNextSteps() {
        //出栈表示已完成的选项
        val optType = mProcessQueue.poll()
        //查看下一步骤
        val nextStep = mProcessQueue.peek()
        // Finishing the current step with nothing queued after it ends the flow with true.
        if (TextUtils.isEmpty(nextStep)) {
            //进度全部结束
            clearActivityStack(2, true)
            return
        }
        // After PWD, the next step is stored in the model and onNewIntent type 1 reopens the
        // dialog in that step's mode. For example, [PWD, CERTIFY] leads to a certify dialog. Any
        // other head value takes no action here.
        if (optType == "PWD") {
            mCheckPwdModel.nextStep = nextStep!!
            clearActivityStack(1)
        } else if (optType == "CERTIFY") {
            // After CERTIFY, a queued PWD is dropped. For example, [CERTIFY, PWD, FIELDS] runs
            // FIELDS, and [CERTIFY, PWD] ends the flow with true.
            if (nextStep == "PWD") {
                mProcessQueue.poll()
            }
            val stepAfterNext = mProcessQueue.peek()
            if (TextUtils.isEmpty(stepAfterNext)) {
                clearActivityStack(2, true)
                return
            }
            handlePwdPlicy(stepAfterNext)
        }
    }

    /**
     * 判断当前成员是否是当前登录用户
     */
    private fun isOwnerMember(): Boolean {
        // With no signed-in user, the comparison is false.
        val currentUser: UserInfo? = AccountManager.getInstance().currentUser
        return currentUser?.memberId == mMemberId
    }

    /**
     * Shows loading and asks the server which steps this member needs. The wrapper restores the
     * content state before forwarding to the given callback.
     */
    private fun requestNeedCheckPwd(callback: retrofit2.Callback<BaseBean<CheckPwdModel>>) {
        try {
            viewContainer.multiStateView
                .viewState = MultiStateView.ViewState.LOADING
        }catch (e:Exception){

        }
        val services = ApiClient.create(SwitchMemberServices::class.java)
        val params = hashMapOf<String, Any>()
        params["bizCode"] = mBizCode
        params["bizApiCode"] = mBizApiCode
        params["memberId"] = mMemberId

        services.needCheckPwd(params)
            .enqueue(object : retrofit2.Callback<BaseBean<CheckPwdModel>> {

                override fun onFailure(call : retrofit2.Call<BaseBean<CheckPwdModel>>, t: Throwable) {
                    try {
                        // If the view-state call throws, the forwarded onFailure is skipped. Any
                        // exception here is swallowed.
                        viewContainer.multiStateView
                            .viewState = MultiStateView.ViewState.CONTENT
                        callback.onFailure(call, t)
                    }catch (e:Exception){

                    }
                }

                override fun onResponse(call : retrofit2.Call<BaseBean<CheckPwdModel>>,
                                         response : retrofit2.Response<BaseBean<CheckPwdModel>>) {
                    // If the caller's onResponse throws, including from a !! read, it is forwarded
                    // to that caller's onFailure as the error.
                    try {
                        viewContainer.multiStateView
                            .viewState = MultiStateView.ViewState.CONTENT
                        callback.onResponse(call, response)
                    }catch (e:Exception){
                        callback.onFailure(call, e)
                    }
                }
            })
    }

    /**
     * 鉴定之后进行回调更新数据
     */
    private fun updateStepAfterCertify() {
        // Reloads the step list after certification, then continues from the step after the
        // certify head.
        requestNeedCheckPwd(object : retrofit2.Callback<BaseBean<CheckPwdModel>> {

            override fun onResponse(call : retrofit2.Call<BaseBean<CheckPwdModel>>,
                                     response : retrofit2.Response<BaseBean<CheckPwdModel>>) {
                if (response.isSuccessful && viewContainer != null) {
                    val body = response.body()!!
                    if (body.isSuccess) {
                        viewContainer.multiStateView
                            .viewState = MultiStateView.ViewState.CONTENT
                        val checkPwdModel = body.data!!
                        mMemberId = checkPwdModel.targetMemberId
                        mCheckPwdModel = checkPwdModel

                        // Certification may finish the whole process on the server's side, so the
                        // flow succeeds straight away.
                        if (isFinish()) {
                            checkSuccess(true)
                            return
                        }
                        // The head is dropped, and a PWD head is skipped by peeking at the
                        // following step. For example, [PWD, FIELDS] runs FIELDS, and [CERTIFY]
                        // alone ends the flow with true.
                        saveProcessToQueue()
                        // 出栈上一步
                        var optType = mProcessQueue.poll()
                        //鉴定后密码不用处理
                        if ("PWD" == optType) {
                            // 查看下一步
                            optType = mProcessQueue.peek()
                        }
                        if (TextUtils.isEmpty(optType)) {
                            //进度全部结束
                            clearActivityStack(2, true)
                            return
                        }
                        handlePwdPlicy(optType)
                    } else {
                        //鉴定流程出现异常，直接退出
                        checkSuccess(false)
                    }
                } else {
                    checkSuccess(false)
                }
            }

            override fun onFailure(call : retrofit2.Call<BaseBean<CheckPwdModel>>, t: Throwable) {
                checkSuccess(false)
            }
        })
    }

    /**
     * Reads each value posted on PWD_POLICY according to mOptType. LOCAL_AUTH and SYS_AUTH pass
     * the raw status on, and the !! requires a posted value.
     */
    private fun registerSetPwdObserver() {
        LiveEventBus.get(PWD_POLICY, Int::class.java).observe(this, Observer { optType ->
            when (mOptType) {
                //忘记密码的完成回调
                ProcessType.FORGOT -> {
                    // Only 1 counts as a successful password reset. Any other value ends the flow
                    // with false.
                    if (optType == 1) {
                        isForgetStatus = true
                        // After a reset, the owner's local biometric record is cleared so that
                        // biometrics must be set up again.
                        updateBioState()

                        //重新获取切换成员密码页面
                        requestNeedCheckPwd(object : retrofit2.Callback<BaseBean<CheckPwdModel>> {

                            override fun onResponse(call : retrofit2.Call<BaseBean<CheckPwdModel>>,
                                                     response : retrofit2.Response<BaseBean<CheckPwdModel>>) {
                                if (response.isSuccessful && viewContainer != null) {
                                    val body = response.body()!!
                                    if (body.isSuccess) {
                                        val checkPwdModel = body.data!!
                                        mMemberId = checkPwdModel.targetMemberId
                                        mCheckPwdModel = checkPwdModel
                                        saveProcessToQueue()
                                        // The queue is rebuilt for the refreshed model, and the
                                        // flow restarts from the server's next step.
                                        handlePwdPlicy(mCheckPwdModel.nextStep)
                                    } else {
                                        clearActivityStack(2, false)
                                    }
                                } else {
                                    clearActivityStack(2, false)
                                }
                            }

                            override fun onFailure(call : retrofit2.Call<BaseBean<CheckPwdModel>>,
                                                    t: Throwable) {
                                clearActivityStack(2, false)
                            }
                        })
                    } else {
                        clearActivityStack(2, false)
                    }
                }

                //鉴定回调
                ProcessType.CERTIFY, ProcessType.FIELDS -> {
                    // For the certify and fields pages: 1 means certified and reloads the steps, 2
                    // means info completed and ends the flow with true, and anything else ends it
                    // with false.
                    when (optType) {
                        //鉴定完成
                        1 -> {
                            mCertificateStatus = true
                            updateStepAfterCertify()
                        }
                        //完善信息
                        2 -> {
                            isCompleteInfo = true
                            clearActivityStack(2, true)
                        }
                        else -> {
                            clearActivityStack(2, false)
                        }
                    }
                }

                //生物识别解锁回调
                ProcessType.LOCAL_AUTH ->
                    handleRequestLocalAuth(optType!!)

                // The status from the system auth page is applied to the attempt count in
                // handleRequestBioAuth.
                ProcessType.SYS_AUTH ->
                    handleRequestBioAuth(optType!!)

                else -> clearActivityStack(2, false)
            }
        })
    }

    /**
     * Handles the type and result that clearActivityStack puts in the intent. A missing type is 0,
     * which finishes through checkSuccess with the result, or false if that is missing too.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val type = intent?.getIntExtra("type", 0) ?: 0
        val result = intent?.getBooleanExtra("result", false) ?: false
        EvydLog.d(LOG_TAG, "onNewIntent: type = $type, result = $result")
        when (type) {
            1 -> showPolicyDg()
            2 -> checkSuccess(result)
            // A false result does nothing, and the page stays open.
            NEW_INTENT_TYPE_NEWBORN_REAUTH_COMPLETE -> {
                if (result)
                    openFlutterSetPwdPage()
            }
            else -> checkSuccess(result)
        }
    }

    /**
     * Opens the newborn password page and returns its boolean result through
     * checkSuccessAfterFlutter.
     */
    private fun openFlutterSetPwdPage() {
        EvydLog.d(LOG_TAG, "openFlutterSetPwdPage--->$mFlutterPwdPageShowing")
        if (mFlutterPwdPageShowing)
            return

        // Set before the call, so a second trigger that arrives before the result returns is
        // ignored.
        mFlutterPwdPageShowing = true
        LoginNative.instance.openPasswordPage(
            false, "set_newborn_pwd",
            "", "identity", "",
            null, 0, "",
            false
        ) { result ->
            EvydLog.d(LOG_TAG, "flutter密码设置界面回调，result为$result")
            mFlutterPwdPageShowing = false
            checkSuccessAfterFlutter(result)
        }
    }

    /**
     * @param type    1：显示密码弹窗
     *                2：结束验证并返回结果
     *                3：重新鉴定完成，结果为true时进入设置密码的flutter页面
     *                其他：结束验证并返回结果
     * @param result  验证结果
     */
    internal fun clearActivityStack(type: Int, result: Boolean = false) {
        // Routes to this page's own path. The type and result extras it sets are the same keys
        // onNewIntent reads.
        EvydLog.d(LOG_TAG, "clearActivityStack: type = $type, result = $result")
        ARouter.getInstance()
            .build("/main/pwd_policy")
            .withInt("type", type)
            .withBoolean("result", result)
            .navigation()
    }

    /**
     * 设置密码之后更新生物识别状态
     */
    private fun updateBioState() {
        // Only the owner's local biometric record is cleared. For other members nothing changes.
        if (!isOwnerMember()) return
        BiometricPromptUtils.setMeRecord(mMemberId, false)
    }

    /**
     * Back reports a false result through checkSuccess instead of the default back handling.
     */
    override fun onBackPressed() {
        checkSuccess(false)
    }
}
