/*
 * Handles a scheme route whose params query value is a JSON object, and copies its last_page_id
 * and current_page_id into LogReportUtils.
 */
package egnc.moh.obdetia.scheme

import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest
import egnc.moh.base.config.EvydEnvWrapper
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import org.json.JSONObject

class SaveCache : IHandler {
    override fun handle(request: RouteRequest): Boolean {
        try {
            val params = request.uri.queryMap["params"]
            if (params != null) {
                val json  = JSONObject(params)
                // optString yields an empty string for a missing key; malformed JSON throws in the
                // constructor before either id changes.
                LogReportUtils.getInstance().lastPageId = json.optString("last_page_id") ?: ""
                LogReportUtils.getInstance().currentPageId = json.optString("current_page_id") ?: ""

            }
        } catch (e: Exception) {
            if (!EvydEnvWrapper.isProd()) {
                e.printStackTrace()
            }
        }
        // The route is reported as handled even without params or after a parse failure; stack
        // traces print only outside production.
        return true
    }
}
