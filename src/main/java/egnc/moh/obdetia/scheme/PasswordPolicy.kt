/*
 * Bridges Flutter method calls to native password-policy and complete-information flows, answering
 * each call through its MethodChannel.Result. Both entry points first register an ISchemeCallback
 * with ResponseObservable under a fresh UUID. They then hand that UUID to the native flow
 * (SwitchMemberManager in one case, an ARouter page in the other) so the scheme response can be
 * matched back to the pending call. execute converts the Flutter arguments before starting its
 * flow, and removes the observer when the manager callback fires or when conversion throws.
 */
package egnc.moh.obdetia.scheme

import android.content.Intent
import android.text.TextUtils
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.ActivityUtils
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.ResponseObservable
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.base.web.manager.CallMethodManager
import egnc.moh.base.web.manager.switchMember.SwitchMemberManager
import egnc.moh.base.web.manager.switchMember.bean.MemberBean
import io.flutter.plugin.common.MethodChannel
import java.util.UUID

/**
 * The private constructor routes every caller through the lazily created companion instance.
 */
class PasswordPolicy private constructor() {
    /**
     * Set by goToCompleteInformation and cleared by the password-policy manager callback; execute
     * never assigns it.
     */
    var result: MethodChannel.Result? = null
    fun execute(map: Map<String, Any>, result: MethodChannel.Result) {
        // The id is both the observer key and the id handed to handlePwdPolicy, which links the
        // native response back to this call's callback.
        val callBackId = UUID.randomUUID().toString()
        val callback = object : ISchemeCallback {
            override fun onError(code: Int, eror: Any?) {
                val errMsg = eror?.toString() ?: ""
                result.error(code.toString(), errMsg, null)
            }

            override fun onResult(response: SchemeResponse) {
                val o = response.data
                // The response data must be an Intent; any extra it lacks falls back to false, an
                // empty string or 0.
                val data = o as Intent
                val isLogin = data.getBooleanExtra("result", false)
                val memberId = data.getStringExtra("memberId") ?: ""
                val addInfo = data.getBooleanExtra("addInfo", false)
                val certificateStatus = data.getBooleanExtra("certificateStatus", false)
                val pwd = data.getStringExtra("password") ?: ""
                val isForget = data.getBooleanExtra("isForget", false)
                val selectMember = data.getIntExtra("canSelectCurrentMember", 0)
                val resultMap = hashMapOf<String, Any>()
                resultMap["memberId"] = memberId
                resultMap["result"] = isLogin
                resultMap["addInfo"] = addInfo
                resultMap["password"] = pwd
                resultMap["isForget"] = isForget
                resultMap["certificateStatus"] = certificateStatus
                resultMap["canSelectCurrentMember"] = selectMember
                result.success(resultMap)
            }

        }
        // Registration happens before the try, which is why the catch block removes it again when
        // argument conversion fails.
        ResponseObservable.getInstance().addObserver(callBackId, callback)
        try {
            // These are hard casts: a missing memberId, dialogType or showStyle, or one of another
            // type, throws and is reported through the catch as error code -1.
            val memberId = map["memberId"] as String
            val dialogMode = map["dialogType"] as Int
            // Any type is parsed from its text: 2 or "2" give 2, while 2.0 becomes "2.0", fails
            // toIntOrNull and gives 0.
            val canSelectCurrentMember = map["canSelectCurrentMember"]?.toString()?.toIntOrNull() ?: 0
            val pageSource = map["showStyle"] as Int
            // Only a Boolean true enables skipping; the string "true" or a missing key gives
            // false.
            val skipLocalValidation  = map["skipLocalPath"] == true
            // memberList is required, and each entry needs a numeric certificateStatus; the other
            // member fields default to empty strings or 0.
            val memberList = (map["memberList"] as List<Map<String, Any>>).map {
                MemberBean(
                    imgFile = (it["imgFile"]?.toString()) ?: "",
                    name = (it["name"]?.toString()) ?: "",
                    relationShip = (it["relationShip"]?.toString()) ?: "",
                    certificateStatus = (it["certificateStatus"] as Number).toInt(),
                    todoCount = (it["todoCount"]?.toString()) ?: "",
                    nickName = (it["nickName"]?.toString()) ?: "",
                    memberId = (it["memberId"]?.toString()) ?: "",
                    canSelectCurrentMember = it["canSelectCurrentMember"]?.toString()?.toIntOrNull() ?: 0
                )
            }
            val bizApiCode  = map["bizApiCode"]?.toString() ?: ""
            val bizCode  = map["bizCode"]?.toString() ?: ""
            val from   = map["from"]?.toString() ?: ""
            val requestSource = map["requestSource"]?.toString() ?: ""
            // Safe casts: a non-numeric value such as the string "5" becomes 0 instead of
            // throwing.
            val today = (map["today"] as? Number)?.toInt() ?: 0
            val source = (map["source"] as? Number)?.toInt() ?: 0
            val fetchMember = (map["fetchMember"] as? Number)?.toInt() ?: 0
            // Normalises forget to an Int: true gives 1, 3.7 gives 3 and "1" gives 1; a
            // non-numeric string throws NumberFormatException and ends in the catch.
            val forgetAble = when (val forgetValue = map["forget"]) {
                is Boolean -> if (forgetValue) 1 else 0
                is Number -> forgetValue.toInt()
                is String -> forgetValue.toInt()
                else -> 0
            }
            val pageFrom = map["pageFrom"]?.toString() ?: ""
            val forcePwd = map["forcePwd"] == true
            // Answers the Flutter call with the manager's data, or an empty map when it is null,
            // and ignores code, forceChangePwd and handleType. It then drops the observer and
            // clears the shared result field.
            val addCallBack = CallMethodManager.CallMethodResultCallback { code, data, forceChangePwd, handleType ->
                result.success(data ?: emptyMap<Any, Any>())
                ResponseObservable.getInstance().removeObserver(callBackId, callback)
                this@PasswordPolicy.result = null
            }
            SwitchMemberManager.handlePwdPolicy(callBackId,"password_policy",dialogMode, pageSource,
                memberId,
                bizApiCode,
                bizCode,
                from,
                requestSource,
                today,
                source,
                forgetAble,
                fetchMember,
                pageFrom,
                memberList,
                forcePwd,
                skipLocalValidation,
                canSelectCurrentMember,
                addCallBack
            )
        } catch (e: Exception) {
            e.printStackTrace()
            ResponseObservable.getInstance().removeObserver(callBackId, callback)
            // The stack trace is sent as a list of strings so the error details can cross the
            // method channel.
            result.error("-1", e.message, e.stackTrace.map {
                it.toString()
            })
        }
    }

    fun goToCompleteInformation(map: Map<String, Any>, result: MethodChannel.Result) {
        val callBackId = UUID.randomUUID().toString()
        val callback = object : ISchemeCallback {
            override fun onError(code: Int, eror: Any?) {
                val errMsg = eror?.toString() ?: ""
                result.error(code.toString(), errMsg, null)
            }

            override fun onResult(response: SchemeResponse) {
                // Only a Boolean true counts as success; any other data, including null, yields
                // false.
                result.success(response.data == true)
            }

        }
        ResponseObservable.getInstance().addObserver(callBackId, callback)
        // This is kept on the shared instance, so a later call replaces an earlier pending Result.
        this.result = result
        val memberId = map["memberId"]?.toString() ?: ""
        val from = map["from"]?.toString() ?: ""
        // A non-list value is treated as absent, and null elements are skipped; every other
        // element is passed as its toString text.
        val shortField = map["shortField"] as? List<*>
        val fields = arrayListOf<String>()
        shortField?.forEach {
            if (it != null) {
                fields.add(it.toString())
            }
        }
        val postcard = ARouter.getInstance().build("/main/page_complete_info")
        postcard.withString("memberId", memberId)
        if (!TextUtils.isEmpty(from)) {
            postcard.withString("key_from", from)
        }
        postcard.withStringArrayList("fields", fields)

        // The uuid extra lets the destination page answer through the observer registered above.
        postcard.withString("uuid", callBackId)
        postcard.navigation(
            ActivityUtils.getTopActivity(),
            4115
        )
    }

    companion object {
        /**
         * From Java the getter is named instance() on the companion, while getInstance() is also
         * exposed as a static method on the class.
         */
        @get:JvmName("instance")
        val instance: PasswordPolicy by lazy {
            PasswordPolicy()
        }
        @JvmStatic fun getInstance() = instance
    }
}
