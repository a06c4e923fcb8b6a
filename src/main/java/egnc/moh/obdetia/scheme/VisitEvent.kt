/*
 * Scheme handler that turns query parameters into a page-view log entry: pageId, domId, moduleId
 * and a URL-encoded JSON "extra" object.
 */
package egnc.moh.obdetia.scheme

import com.blankj.utilcode.util.GsonUtils
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import java.net.URLDecoder

class VisitEvent : IHandler {
    override fun handle(request: RouteRequest): Boolean {
        try {
            val params = request.uri.queryMap

            val pageId = params["pageId"].orEmpty()
            val domId = params["domId"].orEmpty()
            // A missing extra defaults to "{}", giving an empty map.
            val extra = params["extra"]?.let { URLDecoder.decode(it, "UTF-8") } ?: "{}"
            val extraData = GsonUtils.fromJson(extra, HashMap::class.java) as HashMap<String, Any?>
            // A moduleId in the query wins over the one in extra. Otherwise it is "".
            val moduleId = params["moduleId"] ?: extraData["moduleId"]?.toString().orEmpty()
            LogReportUtils.getInstance()
                .addSkimLog(
                    pageId, "", pageId, domId,
                    moduleId, mapOf<String, Any>(), extraData
                )
        } catch (e: Exception) {
            // Bad JSON or a failed cast is only printed. The handler still reports success.
            e.printStackTrace()
        }
        return true
    }
}
