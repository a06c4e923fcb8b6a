/*
 * Forwards the resetPwdNoLogin and result flags from the JSON params to Flutter as the
 * "goCertify.result" event. Only a successful reply with resetPwdNoLogin true navigates to the
 * authentication entry page. The request's Result is never answered, and every exception is
 * caught, so handle always returns true.
 */
package egnc.moh.obdetia.scheme.handler

import android.content.Intent
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.ActivityUtils
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.EVYDScheme
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

class ResetPwdNoLoginHandler: IHandler {

    override fun handle(request: RouteRequest): Boolean {
        val params = request.uri.queryMap["params"] ?: "{}"
        EvydLog.d("ResetPwdNoLoginHandler", "params: $params")
        try {
            val json = JSONObject(params)
            // Both flags default to false when missing, so {} sends resetPwdNoLogin=false and
            // result=false and never navigates.
            val resetPwdNoLogin = json.optBoolean("resetPwdNoLogin")
            val status = json.optBoolean("result")
            EvydLog.d("ResetPwdNoLoginHandler", "memberId: ${json.optString("memberId")} , result: $status")
            val map = mapOf("resetPwdNoLogin" to resetPwdNoLogin, "result" to status)
            EVYDScheme.getInstance().callFlutterEvent("goCertify.result", map, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    EvydLog.d("ResetPwdNoLoginHandler", "goCertify.result-->success:$result and now resetPwdNoLogin=$resetPwdNoLogin")
                    if (resetPwdNoLogin) {
                        val postCard = ARouter.getInstance().build("/main/obdetiaAuthenticationEntry")
                        // CLEAR_TOP finishes the activities above an existing instance of the
                        // target, instead of stacking a new copy on top.
                        postCard.withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        postCard.withBoolean("isFromResetPwdNoLogin", true)
                        EvydLog.d("ResetPwdNoLoginHandler", "jump to PAGE_AUTH_ENTRY")
                        postCard.navigation(ActivityUtils.getTopActivity())
                    }
                }
                // Flutter errors are only logged, with no navigation and no reply to the caller.
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    EvydLog.d("ResetPwdNoLoginHandler", "goCertify.result-->error:$errorCode-$errorMessage-$errorDetails")
                }
                override fun notImplemented() {
                    EvydLog.d("ResetPwdNoLoginHandler", "goCertify.result-->notImplemented")
                }
            })
        } catch (e: Exception) {
            // A parse failure is logged, and Flutter is not called.
            EvydLog.d("ResetPwdNoLoginHandler", "exception: ${e.message}")
        }
        return true
    }
}
