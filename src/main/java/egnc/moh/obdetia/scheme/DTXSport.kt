/*
 * Handles a scheme route that opens the native track screen for a record. handle first refuses
 * devices without Google Mobile Services, then reads id and replace from the JSON in the params
 * query value through the two parse helpers. It launches TrackActivity from the top activity and,
 * when replace is true, finishes the web page's activity. The outcome goes back through the
 * request's ISchemeCallback, and the params check at the end only writes logs.
 */
package egnc.moh.obdetia.scheme

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.GsonUtils
import com.welvolor.core.mobile.android.health.activity.TrackActivity
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.Router
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import com.welvolor.toast.EvydToast
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.base.web.manager.health.EVYDHealth
import egnc.moh.base.web.manager.health.ServiceUtil
import egnc.moh.base.web.scheme.WebViewSchemeCallback
import egnc.moh.obdetia.nativeLib.R
import org.json.JSONObject
import java.util.HashMap

class DTXSport :IHandler{
    override fun handle(request: RouteRequest): Boolean {
        // Without GMS the route still counts as handled (true), but the user sees a toast and the
        // caller gets CODE_UN_SUPPORT_GMS; the English text is used only when Router.context is
        // null.
        if(!ServiceUtil.isGMSAvailable()) {
            EvydToast.showLong(
                Router.context?.let {
                    ResourceManager
                        .getString(
                            it,
                            R.string.google_service_not_available
                        )
                } ?: ("Google Mobile Service is not available in your device. " +
                        "Please check device compatibility.")
            )
            (request.result as? ISchemeCallback)?.onError(EVYDHealth.ErrorCode.CODE_UN_SUPPORT_GMS, null)
            return true
        }
        val id: String? = parseKeyString(request, "id");
        val replace: Boolean? = parseKey(request, "replace");
        // An absent id and an empty string both yield error -1, and no screen opens.
        if (id == null || id.length <= 0) {
            (request.result as? ISchemeCallback)?.onError(-1, null)
        } else {
            val activity: Activity? = ActivityUtils.getTopActivity()
            val intent = Intent(activity, TrackActivity::class.java)
            intent.putExtra("RECORD_ID", id.toString())
            activity!!.startActivity(intent)
            // Finishing comes after startActivity, so the web page closes behind the new screen;
            // only a WebViewSchemeCallback result carries the activity to close.
            if(replace == true){
                val result = request.result
                if(result != null&&result is WebViewSchemeCallback){
                    result?.ac?.get()?.finish()
                }
            }
            (request.result as? ISchemeCallback)?.onResult(SchemeResponse(true))
        }

        // Unlike the parse helpers, this check URI-decodes params first, and it never changes what
        // the caller was told.
        val query = request.uri.queryMap
        if (query.containsKey("params")) {
            //传了params
            val paramMap = runCatching {
                GsonUtils.fromJson(
                    Uri.decode(request.uri.queryMap["params"]),
                    HashMap::class.java
                )
            }.getOrNull()
            if (paramMap?.get("id") == null) {
                // The caller was already answered with error -1 above; this is only logged.
                EvydLog.e("DTXSport", "params without id")
            }
        } else {
            //不带params参数
            EvydLog.e("DTXSport", "no params")
        }


        return true
    }

    fun parseKeyString(request: RouteRequest, key: String): String? {
        try {
            val params = request.uri.queryMap["params"]
            if (params != null && params.length > 0) {
                val json = JSONObject(params.trim())
                if (json.has(key)) {
                    // Any JSON type is stringified, so {"id":42} gives "42"; malformed JSON is
                    // caught and logged and gives null.
                    return json.get(key).toString()
                }
            }
        } catch (e: java.lang.Exception) {
            EvydLog.e("DTXSport", ExceptionUtils.convert(e))
        }
        return null
    }

    fun parseKey(request: RouteRequest, key: String): Boolean? {
        try {
            val params = request.uri.queryMap["params"]
            if (params != null && params.length > 0) {
                val json = JSONObject(params.trim())
                if (json.has(key)) {
                    // Only a JSON boolean true passes: {"replace":"true"} holds a string and gives
                    // false, while a missing key gives null.
                    return json.get(key) == true
                }
            }
        } catch (e: java.lang.Exception) {
            EvydLog.e("DTXSport", ExceptionUtils.convert(e))
        }
        return null
    }
}
