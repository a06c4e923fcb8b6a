/*
 * Holds the app's login state as a single UserData snapshot, seeded when the singleton is built
 * from the last user in the login record DAO, and answers login queries by combining that snapshot
 * with the token kept in SPUtils. login() observes an ILogin's result, turns its loginStatus into
 * a new snapshot or a route, then notifies registered listeners on the main thread. logout()
 * replaces the snapshot, clears stored data and cookies and posts the login page. The remaining
 * methods keep the DAO records and the in-memory user in step after profile or phone changes,
 * copying fields by name through reflection.
 */
package egnc.moh.base.account

import android.app.Activity
import android.text.TextUtils
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ReflectUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ThreadUtils
import com.welvolor.mobile.scheme.EVYDScheme
import com.welvolor.mobile.scheme.scheme.Router

import egnc.moh.base.account.model.Model.UserData
import egnc.moh.base.config.Constants
import egnc.moh.base.database.DBHelper
import egnc.moh.base.database.login.LoginRecordDao
import egnc.moh.base.database.login.UserInfo
import egnc.moh.base.model.BaseBean
import egnc.moh.base.model.SimpleObserverFactory
import egnc.moh.base.net.ApiClient
import egnc.moh.base.net.HeaderInterceptor
import egnc.moh.base.pages.LogActionActivity
import egnc.moh.base.utils.BioJumpUtils
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.base.web.manager.health.ConfigUtils

import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * 管理用户登录信息类
 */
class AccountManager private constructor() {

    companion object {
        private const val TAG = "AccountManager"

        const val REQUEST_CODE_BIOMETRIC_RECOGNIZE = 512

        /**
         * Built eagerly with the companion, so the constructor and its DBHelper lookup run on
         * first companion access; instance only hands this object back.
         */
        @Volatile
        private var singleton = AccountManager()

        @get:JvmName("instance")
        val instance: AccountManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { singleton }

        @JvmStatic
        fun getInstance(): AccountManager {
            return instance
        }

        /**
         * Saving happens before navigation, so the biometric or home page can read the stored
         * record.
         */
        @JvmStatic
        fun goHome(saveAccount: Boolean = false, needToBiometricRecognize: Boolean = false) {
            if (saveAccount) {
                getInstance().saveAccount()
            }
            if (needToBiometricRecognize) {
                ARouter.getInstance().build("/main/page_inspect_biometric").navigation()
            } else {
                Router.getInstance().handle(Router.getProtocol()?.protocol + "://ui/home", null)
            }
        }
    }

    /**
     * Starts as "INIT", which isLogin treats specially. It is replaced as a whole rather than
     * mutated in most paths, and it is volatile so writes from observer callbacks, coroutines and
     * the main thread are seen by other threads.
     */
    @Volatile
    private var loginData = UserData("INIT", null, null, null)

    /**
     * Copy-on-write lets notifySubscriber iterate while listeners are added or removed during a
     * callback.
     */
    private val listeners = CopyOnWriteArrayList<OnLoginStateChangeListener>()
    private var recordDao: LoginRecordDao
    /**
     * The same LiveData is returned by every getRecordUsers call, so all observers see each posted
     * list.
     */
    private val resultRecordUser:MutableLiveData<List<UserInfo>>

    private fun initUserData() {
        transformUserDataState(recordDao.lastUser)
    }

    /**
     * A stored user with a userId becomes SUCCESS. During init getTokenString still sees INIT, so
     * it returns the SPUtils token if one exists, else loginData.wlappToken, which is null, giving
     * "". Anything else, including a null record, becomes OTHER_ERROR with no user.
     */
    private fun transformUserDataState(recordUser: UserInfo?) {
        loginData =
                if (recordUser?.userId != null)
                    UserData("SUCCESS", getTokenString(), recordUser, null)
                else
                    UserData("OTHER_ERROR", null, null, null)
    }

    /**
     * recordDao must be assigned before initUserData, which reads lastUser from it.
     */
    init {
        recordDao = DBHelper.getDb().loginRecordDao()
        resultRecordUser = MutableLiveData<List<UserInfo>>()
        initUserData()
    }

    /**
     * Unlike init, a missing record or one without a userId leaves the current state untouched.
     */
    fun refreshUserData() {
        val recordUser = recordDao.lastUser
        if (recordUser?.userId != null)
            transformUserDataState(recordUser)
    }

    fun getCurrentUser(): UserInfo? {
        return loginData.userInfo
    }

    val currentUser: UserInfo?
        @JvmName("currentUser") get() = getCurrentUser()

    /**
     * JvmName keeps these getters from clashing on the JVM with the same-named functions.
     */
    val isLogin: Boolean
        @JvmName("isLoginState") get() = isLogin()

    /**
     * Memory only: nothing is stored and listeners are not told; saveUserData below does both.
     */
    fun updateUserData(data: UserData) {
        loginData = data
    }

    fun saveUserData(data: UserData) {
        loginData = data
        data.save(recordDao)
        notifyOnMainThread()
    }

    /**
     * Returns false for a listener already registered, so each listener is called once per
     * notification.
     */
    fun addOnLoginStateChangeListener(listener: OnLoginStateChangeListener): Boolean {
        if (!listeners.contains(listener)) {
            return listeners.add(listener)
        }
        return false
    }

    fun removeOnLoginStateChangeListener(listener: OnLoginStateChangeListener): Boolean {
        if (listeners.contains(listener)) {
            return listeners.remove(listener)
        }
        return false
    }

    /**
     * When logged in, the stored SPUtils token wins. Otherwise the snapshot's wlappToken is used,
     * which logout carries over, or "" if none.
     */
    @Synchronized
    fun getTokenString(): String {
        return if (isLogin()) {
            SPUtils.getInstance().getString(Constants.USER_TOKEN)
        } else {
            loginData.wlappToken ?: ""
        }
    }

    /**
     * In INIT only the presence of a stored token counts. Later the status must also equal
     * "SUCCESS" ignoring case, so after logout (status "LOGOUT") this is false even if a token is
     * still stored.
     */
    fun isLogin(): Boolean {
        return if (loginData.loginStatus == "INIT") {
                    !TextUtils.isEmpty(SPUtils.getInstance().getString(Constants.USER_TOKEN))
                } else {
                    "SUCCESS".equals(loginData.loginStatus, true)
                            && !TextUtils.isEmpty(SPUtils.getInstance().getString(Constants.USER_TOKEN))
                }
    }

    fun isFirstLogin(): Boolean {
        val userInfo = loginData.userInfo
        return userInfo == null || TextUtils.isEmpty(userInfo.userId)
    }

    @Synchronized
    fun login(login: ILogin) {
        // Captured before the request, so the event is uploaded against the activity on top at
        // call time, not when the result arrives.
        val activity: Activity? = ActivityUtils.getTopActivity()
        login.login()
                .observeForever(SimpleObserverFactory.wrap Observer@{
                    val result: BaseBean<UserData> = it
                    result.let {
                        // 上传登录结果事件
                        if (activity is LogActionActivity && !TextUtils.isEmpty(login.getDomId())) {
                            (activity as LogActionActivity)
                                    .uploadResponseEvent("login", mutableMapOf("form" to login.getParams() - "loginParam"), result)
                        }
                        // SUCCESS and NOT_LASTDEVICE are handed to SignUpHandler, which gets the
                        // user data and login type. The other statuses only change status and
                        // message, keeping token and user, and each branch ends by notifying
                        // listeners.
                        if (result.isSuccess) {
                            val userData = result.data
                            if (userData != null)
                                when (userData.loginStatus) {
                                    "SUCCESS",
                                    "NOT_LASTDEVICE" -> {
                                        egnc.moh.obdetia.login.SignUpHandler.handleStatus(userData, loginType = login.loginType())
                                        notifyOnMainThread()
                                    }
                                    "GO_SIGN_UP" -> {
                                        changeState(userData.loginStatus, userData.errorMsg)
                                        // 跳转注册
                                        ARouter.getInstance().build("/main/register_entry").navigation()
                                        notifyOnMainThread()
                                    }
                                    "FAILED" -> {
                                        //登录失败，不跳转
                                        changeState(userData.loginStatus, userData.errorMsg)
                                        notifyOnMainThread()
                                    }
                                    else -> {
                                        // Unknown statuses and failed results share this message:
                                        // with msg null and code 500 it reads "ERROR:500".
                                        changeState("OTHER_ERROR", result.msg ?: "ERROR:" + result.code)
                                        notifyOnMainThread()
                                    }
                                }
                            else
                                notifyOnMainThread()
                        } else {
                            changeState("OTHER_ERROR", result.msg ?: "ERROR:" + result.code)
                            notifyOnMainThread()
                        }
                    }
                })
    }

    fun getCommonApiHeader(): Map<String, String> {
        return HeaderInterceptor.getCommonHeader()
    }

    val commonApiHeader: Map<String, String>
        @JvmName("commonApiHeader") get() = getCommonApiHeader()

    /**
     * Keeps token and user from the current snapshot and replaces only status and message.
     */
    private fun changeState(status: String, msg: String?) {
        loginData = UserData(status, loginData.wlappToken, loginData.userInfo, msg)
    }

    fun saveLastLoginType(loginType: String) {
        SPUtils.getInstance().put(Constants.LAST_LOGIN_TYPE, loginType)
    }

    fun getLastLoginType(): String {
        return SPUtils.getInstance().getString(Constants.LAST_LOGIN_TYPE)
    }

    val lastLoginType: String
        @JvmName("lastLoginType") get() = getLastLoginType()

    /**
     * Writes whatever the current snapshot holds, logged in or not; the work is done by
     * UserData.save.
     */
    fun saveAccount() {
        loginData.save(recordDao)
    }

    /**
     * Blocking read on the caller's thread; getRecordUsers below does the same read on a
     * coroutine.
     */
    fun getRecordUsers2():List<UserInfo>{
        return recordDao.all
    }

    /**
     * Returns at once. The list arrives later through postValue, so observers may first see the
     * previous value.
     */
    fun getRecordUsers():LiveData<List<UserInfo>>{
        GlobalScope.launch {
            resultRecordUser.postValue(recordDao.all)
        }
        return resultRecordUser
    }

    private fun notifySubscriber() {
        if (listeners.size <= 0) {
            return
        }
        listeners.forEach {
            it.onLoginStateChange(loginData)
        }
    }

    /**
     * Order matters: the old token is read before the snapshot is replaced and cleared, listeners
     * are notified, and only then is the login page posted.
     */
    @Synchronized
    fun logout(removeAccount: Boolean = false) {
        val currentUser = getCurrentUser()
        val scheme: EVYDScheme = EVYDScheme.getInstance()

        //关闭推送服务
        scheme.process("evydbh://pushRemind/stop", null)
        // Kept so the login page can receive the token the user had when logging out.
        val lastToken = loginData?.wlappToken;
        val newState = if (removeAccount) {
            if (currentUser != null) {
                removeRecord(currentUser)
            }
            BiometricPromptUtils.clearAuthStatus()
            "LOGOUT_REMOVE_ACCOUNT"
        } else {
            "LOGOUT"
        }
        //记录最近一次退出时的token
        loginData = UserData(newState, loginData?.wlappToken, currentUser, null)
        // Clears through the new snapshot, which already carries the logout status.
        loginData?.clear(true)
        //清除cookies
        ApiClient.getInstance().clearCookies()
        LogReportUtils.saveTraceId()
        //reset bio jump state
        BioJumpUtils.setBitJumpState(false)
        notifyOnMainThread()
        //跳转登录页
        var pageUrl = "${scheme.getProtocol()}://page/login"
        // When the account is removed the route has no lastToken, so that token is not passed on.
        if (!removeAccount) {//返回lastToken
            pageUrl += "?lastToken=$lastToken"
        }
        // Posted to the main handler, so it runs after a synchronous notification on the main
        // thread has already reached listeners.
        ThreadUtils.getMainHandler().post {
            scheme.process(pageUrl, null)
        }
    }

    /**
     * A call with no argument resolves to this overload, which also resets the recorded skip-bio
     * dialog time; logout(false) called directly does not.
     */
    fun logout() {
        logout(false)
        ConfigUtils.cleanRecordClickSkipBioDialogTime()
    }

    /**
     * On the main thread listeners run at once; otherwise they run later on the main looper, after
     * this method returns.
     */
    private fun notifyOnMainThread() {
        if (ThreadUtils.isMainThread()) {
            notifySubscriber()
        } else {
            ThreadUtils.getMainHandler().post {
                notifySubscriber()
            }
        }
    }

    fun verifyToken(callBack: VerifyTokenCallBack?) {
        // Reports "SUCCESS" immediately without contacting anything.
        callBack?.onCompleted("SUCCESS")
    }

    interface VerifyTokenCallBack {
        fun onCompleted(status: String)
    }

    // 删除记录的账号
    fun removeRecord(currentUser: UserInfo) {
        GlobalScope.async {
            // Deletes by mobile only. The log shows "removed" only when exactly one row was
            // affected.
            val removeResult = recordDao.removeUser(currentUser.mobile)
            Log.d(TAG, "user ${currentUser.mobile} ${if (removeResult == 1) "removed" else "remove failed"} ")
        }
    }

    // 修改了用户的某些字段后调用此方法，同步到本地记录和当前用户
    fun modifyUserInfo(regionCode: String, mobile: String, info: Map<String, Any>): Boolean {
        // Any empty argument returns false with nothing changed.
        if (!TextUtils.isEmpty(mobile)
                && !TextUtils.isEmpty(regionCode)
                && !info.isEmpty()) {
            Log.w(TAG, "modifies user:[$regionCode-$mobile] info:${GsonUtils.toJson(info)}")
            // Drops a leading "+", so "+673" and "673" both become "673".
            val code = if (regionCode!!.startsWith("+")) {
                regionCode!!.substring(1)
            } else regionCode!!

            // A clone is edited, so the live user changes only if the DAO update below succeeds.
            val tmpLoginData = getCurrentUser()?.clone()
            var needUpdate = false
            if (tmpLoginData != null) {
                val tmpLoginDataCode = tmpLoginData.regionCode?.let { if (it.startsWith("+")) it.substring(1) else it }
                if (mobile.equals(tmpLoginData.mobile, false) && code.equals(tmpLoginDataCode, false)) {
                    try {
                        setFiled(tmpLoginData, info)
                        needUpdate = true
                    } catch (e: Exception) {
                        //reflect fail while modifies userInfo locally
                        return false
                    }
                }
            }

            //更新历史
            val recordUser = recordDao.getUserByPhone("%$code", mobile)
            // The current user may be updated in memory, but with no matching record the method
            // still returns false. An exception from setFiled on this record is not caught and
            // reaches the caller.
            if (recordUser == null) {
                return false
            } else {
                setFiled(recordUser, info)
            }
            val result = recordDao.updateUser(recordUser)
            // Succeeds only when exactly one row was updated; only then does a matching current
            // user take the edited clone.
            if (needUpdate && result == 1) {
                //更新当前用户信息
                loginData = loginData.run { UserData(loginStatus, wlappToken, tmpLoginData, errorMsg) }
            } else if (result != 1) {
                return false
            }
            return true
        }
        return false
    }

    // 按字段名通过反射给用户信息赋值
    private fun setFiled(found: UserInfo, info: Map<String, Any>) {
        // Each map key must be a field name of UserInfo and each value must fit that field's type,
        // or reflection throws.
        val utils = ReflectUtils.reflect(found)
        info.forEach {
            utils.field(it.key, it.value)
        }
    }

    // 修改手机号 - 修改本地数据库的手机号
    // originRegionCode, originMobile不能为空
    fun modifyUserRecord(originRegionCode: String, originMobile: String, nowRegionCode: String, nowMobile: String): Boolean {
        //1.更新记录
        val modifyResult = updateUserByPhone(originRegionCode, originMobile, nowMobile, nowRegionCode)
        //2.更新当前用户信息
        val tmpLoginData = getCurrentUser()
        // Only when the record changed and the current user matches: region code containing the
        // original one ("+673" contains "673") and equal mobile. The user object is changed in
        // place, then wrapped in a new snapshot.
        if (modifyResult && tmpLoginData != null) {
            val regionCode = if (tmpLoginData?.regionCode == null) "" else tmpLoginData?.regionCode!!
            val mobileCode = if (tmpLoginData?.mobile == null) "" else tmpLoginData?.mobile!!
            if (!TextUtils.isEmpty(regionCode) && !TextUtils.isEmpty(mobileCode) && regionCode.contains(originRegionCode) && mobileCode.equals(originMobile, false)) {
                loginData = loginData.run {
                    tmpLoginData.mobile = nowMobile
                    tmpLoginData.regionCode = nowRegionCode
                    UserData(loginStatus, wlappToken, tmpLoginData, errorMsg)
                }
            }
        }
        return modifyResult
    }

    private fun updateUserByPhone(originCode: String, originMobile: String, mobile: String, regionCode: String): Boolean {
        // A code without "+" gets "%" in front, as modifyUserInfo does; a code with "+" is passed
        // as is.
        val code = when (!originCode.startsWith("+")) {
            true -> "%$originCode"
            else -> originCode
        }
        val userInfo = recordDao.getUserByPhone(code, originMobile)
        return if (userInfo?.userId != null) {
            userInfo.mobile = mobile
            // The stored code always starts with "+": "673" is saved as "+673".
            userInfo.regionCode = if (regionCode.startsWith("+")) regionCode else "+$regionCode"
            // True only when exactly one row was updated; a missing record or one without a userId
            // gives false.
            recordDao.updateUser(userInfo) == 1
        } else {
            return false
        }
    }
}
