/*
 * Forwards sync data to an open web page. When the top activity is a WebViewActivity, it
 * percent-decodes the "params" query value, parses it as a JSON object, and dispatches a
 * "syncData" CustomEvent carrying it as detail.
 */
package egnc.moh.obdetia.scheme

import android.net.Uri
import com.blankj.utilcode.util.ActivityUtils
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest
import egnc.moh.base.web.WebViewActivity
import org.json.JSONObject

class SyncDataScheme: IHandler {

    override fun handle(request: RouteRequest): Boolean {
        val topActivity = ActivityUtils.getTopActivity()
        // If the top activity is any other kind, the request is dropped silently.
        if (topActivity is WebViewActivity) {
            val params = request.uri.queryMap["params"]
            if (params != null) {
                try {
                    val paramMap = Uri.decode(params)
                    // Parsing checks that the text is a JSON object. Bad input throws and is
                    // caught, so no script is run.
                    val json = JSONObject(paramMap)
                    // The JSONObject is inserted through toString(), so {"a":1} becomes
                    // detail:{"a":1}.
                    topActivity.evaluateJavascript("window.dispatchEvent(new CustomEvent(\"syncData\",{detail:$json}));")
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
        return true
    }
}
