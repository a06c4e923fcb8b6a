/*
 * Implements the native side of Dart login calls. Each method takes the channel's argument map and
 * a MethodChannel.Result, works through AccountManager, BiometricPromptUtils, EVYDScheme routes or
 * ARouter pages, and answers Dart where it replies at all. Login state is shared through
 * AccountManager: what saveLoginInfo and updateLoginMethod store is read back by getCurrentUser
 * and getRecordUserList. Biometric authentication goes through a scheme route that registerMethod
 * registers, so registerMethod must run before authenticate. Password and certification flows hand
 * off to other pages and answer only when those pages report back.
 */
package egnc.moh.obdetia.scheme

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import androidx.biometric.BiometricManager
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils
import com.ixsanex.mobile.route.android.RouteFlutterActivity
import com.welvolor.core.mobile.android.health.delegate.TrackSportUtil
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.EVYDScheme
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.ResponseObservable
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.Router
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import com.welvolor.mobile.scheme.scheme.WrapDispatcher
import com.welvolor.toast.EvydToast
import com.jeremyliao.liveeventbus.LiveEventBus
import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.BiometricPromptUtils
import egnc.moh.base.account.model.Model
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.config.Constants
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.database.login.UserInfo
import egnc.moh.base.model.BaseBean
import egnc.moh.base.net.ApiClient
import egnc.moh.base.utils.FieldEncryption
import egnc.moh.base.utils.MultiLanguageUtils
import egnc.moh.obdetia.login.YiDun
import egnc.moh.obdetia.login.remote.LoginService
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.nativeLib.activities.UpgradeActivity
import io.flutter.plugin.common.MethodChannel
import java.nio.charset.Charset
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.await

/**
 * Built once at load from the router protocol. regisetrBiometircScheme registers the handler under
 * the same text, so the two strings must stay identical or authenticate reaches no handler.
 */
val biometricAuthenticateScheme = Router.getProtocol()?.protocol + "://page/biometricAuthenticate"

class LoginNative private constructor() {
    companion object {

        /**
         * Created on first access. Kotlin's default lazy is synchronized, so concurrent first
         * calls still share one instance. The JvmName lets Java call instance() directly.
         */
        @get:JvmName("instance")
        val instance: LoginNative by lazy {
            LoginNative()
        }

        @JvmStatic
        fun getInstance() = instance
    }

    fun registerMethod() {
        regisetrBiometircScheme()
    }

    /**
     * Replies 1 when the first-install flag is true or has never been written, since the default
     * is true; otherwise it replies 0.
     */
    fun isFirstSetup(args: Map<String, Any>?, result: MethodChannel.Result) {
        result.success(if (SPUtils.getInstance().getBoolean(Constants.KEY_CONFIG_FIRST_INSTALL_FLAG, true)) 1 else 0)
    }

    /**
     * Replies 1 only when the top activity is a RouteFlutterActivity; any other activity, or none,
     * gives 0.
     */
    fun isFlutterTop(args: Map<String, Any>?, result: MethodChannel.Result) {
        result.success(if (ActivityUtils.getTopActivity() is RouteFlutterActivity) 1 else 0)
    }

    fun openHome(args: Map<String, Any>?, result: MethodChannel.Result) {
        TrackSportUtil.resumeTrack()
        result.success(0)
    }

    /**
     * Opens the reset-password page through an EVYDScheme route and reports through callback. The
     * result is true only when the page answers with a Map whose status is Boolean true, and false
     * for any other answer or an error.
     */
    fun openPasswordPage(resetPwdNoLogin: Boolean, type: String?, memberId: String?, authenticateType: String?
                         , authenticateLogId: String?, oldPwd: String?, scene: Int?, successTitle: String?
                         , isMemberForgetPwd: Boolean, callback: (Boolean) -> Unit) {
        // When an old password is present, the log shows it only as ***.
        EvydLog.d("LoginNative.openPasswordPage", "input param resetPwdNoLogin="
                + resetPwdNoLogin + ", type=" + type
                + ", memberId=" + memberId + ", authenticateType=" + authenticateType + ", authenticateLogId=" + authenticateLogId
                + ", oldPwd=" + (if (oldPwd == null) null else "***") + ", scene=" + scene + ", successTitle=" + successTitle + ", isMemberForgetPwd=" + isMemberForgetPwd)
        val sParam = mutableMapOf(
                "type" to type,
                "member_id" to memberId,
                "authenticateType" to authenticateType,
                "authenticateLogId" to authenticateLogId,
                "old_pwd" to oldPwd,
                "key_scene_code" to scene,
                "successTitle" to successTitle,
                "resetPwdNoLogin" to resetPwdNoLogin,
                "isMemberForgetPwd" to isMemberForgetPwd
        )

        // A null type or set_certified_pwd keeps the caller's successTitle.
        // reset_certified_pwd_by_old_pwd switches to the change-success text, and every other type
        // to the reset-success text.
        if (type == null || type == "set_certified_pwd") {
            // keep the successTitle that was passed in
        } else if (type == "reset_certified_pwd_by_old_pwd") {
            sParam["successTitle"] = ResourceManager.getString(EvydEnvironment.getApp(), R.string.change_success_tips)
        } else {
            sParam["successTitle"] = ResourceManager.getString(EvydEnvironment.getApp(), R.string.reset_success_tips)
        }

        val map = mutableMapOf<String, Any>()
        // The parameters sit under an android key in the JSON the page reads, e.g.
        // {"android":{"type":"set_certified_pwd",...}}.
        map["android"] = sParam
        // Uri.encode escapes the JSON so its braces, quotes and ampersands stay inside the single
        // params query value.
        val router = EVYDScheme.getInstance().getProtocol() + "://page/resetpwd?params=" + android.net.Uri.encode(GsonUtils.toJson(map))
        EVYDScheme.getInstance().process(router, object : ISchemeCallback {
            override fun onResult(result: SchemeResponse) {
                val data = result.data
                if (null == data || data !is Map<*, *>) {
                    callback.invoke(false)
                    return
                }

                // Only a Boolean true counts; a status of "true" as a string gives false.
                callback.invoke(data["status"] == true)
            }

            override fun onError(code: Int, eror: Any?) {
                callback.invoke(false)
            }

        })
    }

    fun openTermOfUse(args: Map<String, Any>?, result: MethodChannel.Result) {
        EvydEnvironment.openSelfWebView("/user-center-app/#/user/term-of-use", null)
    }

    /**
     * Shows the YiDun check over the top activity. It replies once with a map holding success and
     * the raw token, which may be null.
     */
    fun validateYiDun(args: Map<String, Any>?, result: MethodChannel.Result) {
        // the validator may call back more than once; only the first reply is sent
        var flag = false
        // With the captcha on, success needs a non-empty token. With its switch off, YiDun answers
        // ("", false) and the check counts as passed.
        YiDun.getInstance().validate(ActivityUtils.getTopActivity()) { token, success ->
            if (flag)
                return@validate

            flag = true
            val success1 = if (success) {
                token != null && token.isNotEmpty()
            } else true
            result.success(mapOf(
                    "success" to success1,
                    "validate" to token
            ))
        }
    }

    fun openPrivacyClause(args: Map<String, Any>?, result: MethodChannel.Result) {
        EvydEnvironment.openSelfWebView("/user-center-app/#/user/privacy-clause", null)
    }

    /**
     * True only for a non-empty String, so a blank string such as " " passes while numbers and
     * null fail.
     */
    fun valid(param: Any?): Boolean {
        if (param == null) {
            return false
        }

        if (param !is String) {
            return false
        }

        return param.isNotEmpty()
    }

    /**
     * Saves the last login type only when mobile, regionCode and loginMethod are all non-empty
     * strings and the method is vcode, pwd or biometric. Unlike saveLoginInfo, this method ignores
     * whatsapp and any other method.
     */
    fun updateLoginMethod(args: Map<String, Any>?, result: MethodChannel.Result) {
        val mobile = args?.get("mobile")
        val regionCode = args?.get("regionCode")
        val loginMethod = args?.get("loginMethod")
        if(valid(mobile) && valid(regionCode) && valid(loginMethod)){
            if(loginMethod == "vcode"){
                AccountManager.getInstance().saveLastLoginType("vcode")
            } else if(loginMethod == "pwd"){
                AccountManager.getInstance().saveLastLoginType("pwd")
            } else if(loginMethod == "biometric"){
                AccountManager.getInstance().saveLastLoginType("biometric")
            }
        }
    }

    /**
     * Opens the native certification page and replies later with 0 or 1, once that page responds
     * through ResponseObservable.
     */
    fun goCertify(args: Map<String, Any>?, result: MethodChannel.Result) {
        val resetPwdNoLogin: Boolean = (args?.get("resetPwdNoLogin") as Boolean?) ?: false
        val memberId = args?.get("memberId")
        // Any number is accepted and truncated, e.g. 2.0 becomes 2; a missing or non-number value
        // becomes -1.
        val scene = (args?.get("scene") as? Number)?.toInt() ?: -1
        val namType = args?.get("namType") ?: ""
        val pageFrom = args?.get("pageFrom") ?: ""
        val forgetPwd = (args?.get("isMemberForgetPwd") as? Boolean) ?: false
        EvydLog.d("goCertify", "input param resetPwdNoLogin:${resetPwdNoLogin},memberId:${memberId},sceneCode:${scene},namType:${namType},pageFrom:${pageFrom},isMemberForgetPwd:${forgetPwd}")
        // With a missing, empty or non-String memberId, no page opens and Dart gets 1.
        if (valid(memberId)) {
            val currentUserId = AccountManager.getInstance().currentUser?.memberId

            val uuid = UUID.randomUUID().toString()
            // The observer is keyed by a random UUID that the page receives as key_flutter, so
            // answers meant for other callers do not reach this result. It removes itself after
            // the first answer, so Dart gets exactly one reply.
            ResponseObservable.getInstance().addObserver(uuid, object : ISchemeCallback {
                override fun onResult(schemeResult: SchemeResponse) {
                    // Replies 0 only when the page's data is Boolean true; anything else, and any
                    // error below, gives 1.
                    result.success(if (schemeResult.data == true) 0 else 1)
                    ResponseObservable.getInstance().removeObserver(uuid, this)
                }

                override fun onError(code: Int, eror: Any?) {
                    result.success(1)
                    ResponseObservable.getInstance().removeObserver(uuid, this)
                }

            })

            // The observer is registered before navigation so that an early answer from the page
            // is not missed.
            ARouter.getInstance().build("/main/obdetiaAuthenticationEntry")
                    .withString("memberId", memberId.toString())
                    .withInt("key_scene_code", scene)
                    .withString("page_from", pageFrom.toString())
                    .withString("nam_type", namType.toString())
                    .withBoolean("isMemberForgetPwd", forgetPwd)
                    .withBoolean("resetPwdNoLogin", resetPwdNoLogin)
                    .withString("key_flutter", uuid)
                    .navigation()
        } else {
            result.success(1)
        }
    }

    /**
     * Posts true on the New_Forgot_password bus only when isMemberForgetPwd is a Boolean true; any
     * other value does nothing.
     */
    fun memberForgetPwdResult(map: Map<String, Any>, result: MethodChannel.Result) {
        val arg = map.toString()
        println(arg)
        val isMemberForgetPwd = map["isMemberForgetPwd"]
        if (isMemberForgetPwd is Boolean && isMemberForgetPwd) {
            LiveEventBus.get<Boolean>("New_Forgot_password").post(true)
        }
    }

    /**
     * Stores a session sent from Dart. It needs a non-empty string token and a non-empty userInfo
     * map; otherwise nothing is saved.
     */
    fun saveLoginInfo(args: Map<String, Any>?, result: MethodChannel.Result) {
        val token = args?.get("token")
        val userInfo = args?.get("userInfo")
        val method = args?.get("loginMethod")
        if (valid(token) && userInfo is Map<*, *> && userInfo.isNotEmpty()) {
            val info = UserInfo()
            // Each field is copied with toString, so numbers arrive as text: 1 becomes "1" and 1.0
            // becomes "1.0". A missing key stays null.
            info.certificateStatus = userInfo["certificateStatus"]?.toString()
            info.idNumber = userInfo["idNumber"]?.toString()
            info.memberId = userInfo["memberId"]?.toString()
            info.idType = userInfo["idType"]?.toString()
            info.userId = userInfo["userId"]?.toString()
            info.profilePicLink = userInfo["profilePicLink"]?.toString()
            info.memberNickName = userInfo["memberNickName"]?.toString()
            info.mobile = userInfo["mobile"]?.toString()
            info.regionCode = userInfo["regionCode"]?.toString()

            // The saved user data is always marked SUCCESS and carries the token as text.
            val userData = Model.UserData("SUCCESS", token.toString(), info, "")
            AccountManager.getInstance().saveUserData(userData)

            val mobile = userInfo["mobile"]?.toString()
            val regionCode = userInfo["regionCode"]?.toString()
            // Unlike updateLoginMethod, this branch also accepts whatsapp as a last login type.
            if(valid(mobile) && valid(regionCode) && valid(method)){
                if(method == "vcode"){
                    AccountManager.getInstance().saveLastLoginType("vcode")
                } else if(method == "pwd"){
                    AccountManager.getInstance().saveLastLoginType("pwd")
                } else if(method == "biometric"){
                    AccountManager.getInstance().saveLastLoginType("biometric")
                } else if(method == "whatsapp"){
                    AccountManager.getInstance().saveLastLoginType("whatsapp")
                }
            }
        }
    }

    fun saveLocalAuthStatus(args: Map<String, Any>?, result: MethodChannel.Result) {
        val mobile = args?.get("mobile")
        val regionCode = args?.get("regionCode")
        val status = args?.get("status")

        Log.i("saveLocalAuthStatus", "mobile = ${mobile}, regionCode = ${regionCode}, status = ${status}")

        if (valid(mobile) && valid(regionCode)) {
            // Only a Boolean true stores 1; null, false or any other type stores 0.
            BiometricPromptUtils.setAuthRecord(regionCode.toString(), mobile.toString(), if (status == true) 1 else 0)
        }
    }

    /**
     * Replies status true only when the stored record state is 1. An invalid mobile or regionCode
     * answers false without a lookup.
     */
    fun getLocalAuthStatus(args: Map<String, Any>?, result: MethodChannel.Result) {
        val mobile = args?.get("mobile")
        val regionCode = args?.get("regionCode")
        if (valid(mobile) && valid(regionCode)) {
            val state = BiometricPromptUtils.getAuthRecordState(regionCode.toString(), mobile.toString()) == 1
            Log.i("getLocalAuthStatus", "mobile = ${mobile}, regionCode = ${regionCode}, status = ${state}")

            result.success(mapOf(
                    "status" to (state)
            ))
        } else {
            Log.i("getLocalAuthStatus", "mobile = ${mobile}, regionCode = ${regionCode}, status = false")

            result.success(mapOf(
                    "status" to (false)
            ))
        }
    }

    /**
     * Sends the login request itself and replies with the server response as JSON, or with {} if
     * the call fails.
     */
    fun login(args: Map<String, Any>?, result: MethodChannel.Result) {
        val params = mutableMapOf<String, Any?>()
        var loginMethod = args?.get("loginMethod")?.toString()
//if property loginMethod = whatsapp ,convert to vcode
        if(TextUtils.equals("whatsapp",loginMethod)){
            EvydLog.d("LoginNative", "input loginMethod为WhatApp，转换为vccode", null)
            loginMethod= "vcode"
        }else{
            EvydLog.d("LoginNative", "input loginMethod为$loginMethod，维持原值", null)
        }

        // mobile, regionCode and sceneCode pass through as received, and are null when missing.
        params.putAll(mutableMapOf(
                "loginMethod" to loginMethod
                , "mobile" to args?.get("mobile")
                , "regionCode" to args?.get("regionCode")
                ,"sceneCode" to args?.get("sceneCode")

        ))

        try {
            // A missing loginParam becomes an empty string and is still encrypted.
            var parama = args?.get("loginParam")?.toString() ?: ""
            // For biometric login, the device's unique id replaces any loginParam Dart sent, so
            // the id is what gets encrypted.
            if ("biometric" == loginMethod) {
                parama = DeviceUtils.getUniqueDeviceId()
            }

            // The login parameter is UTF-8 encoded, then RSA-encrypted with PKCS#1 padding and the
            // 512-bit key read from the Base64 text (1024 is only the block length given). The
            // ciphertext is Base64-encoded again without line breaks.
            val cipher = EncryptUtils.encryptRSA(parama.toByteArray(Charset.forName("utf-8"))
                    , Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAOHyzVUN1Jh3x+7mgCdQDdniWcg0NE2YBS4NTU5Fve5XFAQTA4SvaXF7Wd4fpUp5vHNv9xISOQa1/VSN5+XIk58CAwEAAQ==", Base64.NO_WRAP)
                    , 1024
                    , "RSA/ECB/PKCS1Padding")
            val base64Param = Base64.encodeToString(cipher, Base64.NO_WRAP)
            params.put("loginParam", base64Param)
        } catch (exp: Exception) {
            // If encryption throws, loginParam is left out of params and the request is still
            // sent.
            exp.printStackTrace()
        }

        // await suspends rather than blocks, so launching on Main keeps the reply on the main
        // thread without freezing the UI.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val service = ApiClient.create(LoginService::class.java)
                val beans: Call<BaseBean<Model.UserData>> = service.login2(params)
                val bean = beans.await()
                // The whole wrapper bean is serialized, so Dart reads the status and data from it
                // itself.
                result.success(GsonUtils.toJson(bean))
            } catch (exp: Exception) {
                exp.printStackTrace()
                // Any failure, whether in the network call or in parsing, yields the empty JSON
                // object {}.
                result.success(GsonUtils.toJson(mapOf<String, Any>()))
            }
        }
    }

    /**
     * Runs the registered biometric route and maps its answer: 0 when data is Boolean true, -1 for
     * any other result, and -2 on error.
     */
    fun authenticate(args: Map<String, Any>?, result: MethodChannel.Result) {
        val rRequest = RouteRequest(biometricAuthenticateScheme, null, true, object : ISchemeCallback {
            override fun onResult(result_: SchemeResponse) {
                result.success(if (result_.data == true) 0 else -1)
            }

            override fun onError(code: Int, eror: Any?) {
                result.success(-2)
            }
        })
        EVYDScheme.getInstance().process(rRequest)
    }

    fun isBiometricEnable(args: Map<String, Any>?, result: MethodChannel.Result) {
        val sdk = Build.VERSION.SDK_INT
        // Below API 23 (M) the answer is always false.
        if (sdk >= Build.VERSION_CODES.M) {
            val biometricManager = BiometricManager.from(EvydEnvironment.getApp())
            // BIOMETRIC_WEAK accepts weaker sensors too. Any status other than BIOMETRIC_SUCCESS,
            // such as nothing enrolled, gives false.
            val canAuth = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
            result.success(canAuth)
        } else {
            result.success(false)
        }
    }

    fun hasBiometricChange(args: Map<String, Any>?, result: MethodChannel.Result) {
        val hasChange = BiometricPromptUtils.checkFingerPrintChanged()
        result.success(hasChange)
    }

    fun clearAllBiometricStatus(args: Map<String, Any>?, result: MethodChannel.Result) {
        BiometricPromptUtils.clearAuthStatus()
        result.success(true)
    }

    fun saveLanguage(args: Map<String, Any>?, result: MethodChannel.Result) {
        val lans = args?.get("lan")?.toString() ?: ""
        // An unknown or empty language code leaves the language unchanged, but Dart still gets
        // true.
        MultiLanguageUtils.TypeLanguage.typeLanguage(lans)?.let {
            MultiLanguageUtils.switchLanguage(it, 0)
        }
        result.success(true)
    }

    fun openUpgradePage(args: Map<String, Any>?, result: MethodChannel.Result) {
        // Missing texts are passed to the upgrade page as empty strings.
        val confirm = args?.get("confirm")?.toString() ?: ""
        val title = args?.get("title")?.toString() ?: ""
        val content = args?.get("content")?.toString() ?: ""

        val topActivity = ActivityUtils.getTopActivity()
        val intent = Intent(topActivity, UpgradeActivity::class.java)
        intent.putExtra("title", title)
        intent.putExtra("content", content)
        intent.putExtra("confirm", confirm)
        topActivity.startActivity(intent)
        result.success(true)
    }

    fun getCurrentUser(args: Map<String, Any>?, result: MethodChannel.Result) {
        // With no current user every field is null, and biometricState is looked up with an empty
        // mobile and regionCode.
        val data = covert(AccountManager.getInstance().currentUser)
        // loginMethod is the last saved login type, as written by updateLoginMethod or
        // saveLoginInfo.
        data["loginMethod"] = AccountManager.getInstance().getLastLoginType()
        EvydLog.d("getCurrentUser", "${GsonUtils.toJson(data)}")

        result.success(data)
    }

    fun isLogin(args: Map<String, Any>?, result: MethodChannel.Result) {
        result.success(AccountManager.getInstance().isLogin)
    }

    /**
     * Maps a user to the keys Dart expects; a null user gives the same keys with null values.
     */
    fun covert(user: UserInfo?): MutableMap<String, Any?> {
        val data = mutableMapOf<String, Any?>()
        data["certificateStatus"] = user?.certificateStatus
        data["idNumber"] = user?.idNumber
        data["idType"] = user?.idType
        data["memberId"] = user?.memberId
        data["userId"] = user?.userId
        data["profilePicLink"] = user?.profilePicLink
        data["memberNickName"] = user?.memberNickName
        data["mobile"] = user?.mobile
        data["regionCode"] = user?.regionCode
        // True only when the stored record for this regionCode and mobile is 1.
        data["biometricState"] = BiometricPromptUtils.getAuthRecordState(user?.regionCode
                ?: "", user?.mobile ?: "") == 1
        return data
    }

    /**
     * Any exception while reading the recorded users yields an empty userList instead of an error.
     */
    fun getRecordUserList(args: Map<String, Any>?, result: MethodChannel.Result) {
        try {
            val users = AccountManager.getInstance().getRecordUsers2()
            val data = arrayListOf<Any>()
            users.forEach {
                data.add(covert(it))
            }
            result.success(mapOf(
                    "userList" to data
            ))
        } catch (exp: Exception) {
            exp.printStackTrace()
            result.success(mapOf(
                    "userList" to emptyList<Any>()
            ))
        }
    }

    fun encryption(args: Map<String, Any>?, result: MethodChannel.Result) {
        val field = args?.get("field")?.toString()
                ?: ""
        // A missing field is encrypted as an empty string.
        result.success(FieldEncryption.encryption(field))
    }

    fun showToast(args: Map<String, Any>?, result: MethodChannel.Result) {
        Log.d("LoginNative", "showToast()------>map:$args")
        val data = args?.get("data")?.toString() ?: ""
        // level must be an Int when present; when it is absent the mode is 0.
        val mode = if (args != null && args.containsKey("level")) args["level"] as Int else 0
        EvydToast.show(data, mode)
        result.success(true)
    }

    fun regisetrBiometircScheme() {
        // Registers BiometricAuthenticate, wrapped in WrapDispatcher, under the same URI that
        // biometricAuthenticateScheme holds.
        EVYDScheme.getInstance().register(Router.getProtocol()?.protocol + "://page/biometricAuthenticate", WrapDispatcher(BiometricAuthenticate()))
    }

}
