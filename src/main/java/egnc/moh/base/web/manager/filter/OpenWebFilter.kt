/*
 * Handles "page_web_open", where args must be a JSON array whose first element holds "url",
 * "options" and an optional "inject_source". The URL is first rewritten by processUrl. It is then
 * opened either through handleSystemChrome or in the app's own web view from the top activity.
 * Success sends no result; only failures are reported through the callback.
 */
package egnc.moh.base.web.manager.filter

import android.app.Activity
import com.blankj.utilcode.util.ActivityUtils
import com.welvolor.log.EvydLog
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.base.web.WebViewActivity
import egnc.moh.base.web.manager.CallMethodManager
import org.json.JSONArray
import org.json.JSONObject

class OpenWebFilter : IFilter {
    override fun handle(
        type: String?,
        id: String?,
        args: String?,
        methodResultCallback: CallMethodManager.CallMethodResultCallback,
        activity: Activity?
    ): Boolean {
        if (type == "page_web_open") {
            try {
                val jsonArray = JSONArray(args)
                EvydLog.d2File(TAG, "handle()------>jsonArray:$jsonArray")
                val jsonObject: JSONObject = jsonArray.getJSONObject(0)
                // getString throws when "url" or "options" is missing, and that exception lands in
                // the catch below.
                var urlRaw = jsonObject.getString(KEY_URL)
                urlRaw = urlRaw.processUrl()
                val options = jsonObject.getString(KEY_OPTIONS)
                // When isHasSystem accepts the options, the URL goes to handleSystemChrome and the
                // in-app web view is not opened.
                if (WebViewActivity.isHasSystem(options)) {
                    WebViewActivity.handleSystemChrome(urlRaw)
                    return true
                }
                EvydEnvironment.openSelfWebView(
                    urlRaw, options, jsonObject.optString(KEY_INJECT_SOURCE),
                    ActivityUtils.getTopActivity(),
                    4116
                )
                return true
            } catch (e: Exception) {
                methodResultCallback.onCallMethodResult(type, null, -1, "failure")
                EvydLog.d2File(TAG, type + ":\n " + ExceptionUtils.convert(e))
                return true
            }
        }

        return false
    }

    companion object {
        private const val TAG = "OpenWebFilter"
        private const val KEY_URL = "url"
        private const val KEY_OPTIONS = "options"
        private const val KEY_INJECT_SOURCE = "inject_source"
    }
}
