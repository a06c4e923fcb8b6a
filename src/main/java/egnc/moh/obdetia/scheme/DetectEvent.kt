/*
 * Turns a detect scheme request into a "detect" default log entry built from pageId, domId and a
 * decoded extra map, and always reports the request as handled.
 */
package egnc.moh.obdetia.scheme

import com.blankj.utilcode.util.GsonUtils
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import java.net.URLDecoder
import java.util.HashMap

class DetectEvent : IHandler {
    override fun handle(request: RouteRequest): Boolean {
        val query = request.uri.queryMap
        val pageId = query["pageId"] ?: ""
        val domId = query["domId"] ?: ""
        // If extra fails to decode or parse, the request is dropped silently and nothing is
        // logged.
        val extraMap = try {
            val extra = query["extra"]?.let { URLDecoder.decode(it, "UTF-8") }
            GsonUtils.fromJson(extra ?: "{}", HashMap::class.java) as HashMap<String, Any?>
        } catch (e: Exception) {
            return true
        }
        LogReportUtils.getInstance().addDefaultLog("detect",
            mapOf("pageId" to pageId, "cTitle" to domId,
                "moduleId" to (query["moduleId"] ?: extraMap["moduleId"]?.toString() ?: "")), extraMap)
        return true
    }
}
