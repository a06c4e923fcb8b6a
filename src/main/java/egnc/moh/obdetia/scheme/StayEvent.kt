/*
 * Turns a page-stay tracking URI into a stay log. It reads page, element and duration from the
 * query, decodes the "extra" JSON into a map, and passes everything to addStayLog.
 */
package egnc.moh.obdetia.scheme

import com.blankj.utilcode.util.GsonUtils
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import java.net.URLDecoder

class StayEvent : IHandler {

    override fun handle(request: RouteRequest): Boolean {
        try {
            val queryMap = request.uri.queryMap
            val pageId = queryMap["pageId"] ?: ""
            val domId = queryMap["domId"] ?: ""
            // The "stay" value is parsed as a Double and truncated to a Long, so "12.9" gives 12.
            // If it is missing, the duration is 0. Text that is not a number throws, and the catch
            // below then skips logging.
            val duration = queryMap["stay"]?.toDouble()?.toLong() ?: 0L
            val extra = queryMap["extra"]?.let { URLDecoder.decode(it, "UTF-8") } ?: "{}"

            // A moduleId in the query takes precedence over one inside extra. If neither is
            // present, the module is an empty string.
            val paramMap = (GsonUtils.fromJson(extra, HashMap::class.java)) as HashMap<String, Any>?
            val module = queryMap["moduleId"] ?: paramMap?.get("moduleId")?.toString() ?: ""

            // pageId is passed both as the first argument and as the third.
            LogReportUtils.getInstance().addStayLog(
                pageId,
                duration,
                pageId,
                domId,
                module,
                mapOf<String, Any>(),
                paramMap
            )
        } catch (e: Exception) {
            // Any failure is only printed, and the method still returns true.
            e.printStackTrace()
        }
        return true
    }
}
