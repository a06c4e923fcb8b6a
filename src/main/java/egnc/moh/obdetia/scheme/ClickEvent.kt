/*
 * Turns a scheme URI into a click log entry from its pageId, its domId and its extra JSON, which
 * is URL-decoded first. Any failure is printed and nothing is logged.
 */
package egnc.moh.obdetia.scheme

import com.blankj.utilcode.util.GsonUtils
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import java.net.URLDecoder

class ClickEvent : IHandler {
    override fun handle(request: RouteRequest): Boolean {
        try {
            val uri = request.uri
            val queryMap = uri.queryMap
            val pageId = queryMap["pageId"] ?: ""
            val domId = queryMap["domId"] ?: ""
            val extra = queryMap["extra"]?.let { URLDecoder.decode(it, "UTF-8") }
            val map: HashMap<String, Any?> =
                GsonUtils.fromJson(extra ?: "{}", HashMap::class.java) as HashMap<String, Any?>
            // A moduleId in the query wins over one inside extra. For example, extra
            // {"moduleId":"m1"} with no query moduleId gives m1, and with neither the value is
            // empty.
            val moduleId = queryMap["moduleId"] ?: map["moduleId"]?.toString() ?: ""
            LogReportUtils.getInstance().addClickLog(pageId, domId, moduleId, pageId, "", mapOf<String, Any>(), map)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }
}
