/*
 * Handles a scheme route that reports a response event. It pulls domId, pageId, response and an
 * optional JSON extra from the URI query and passes them to LogReportUtils as a response log.
 */
package egnc.moh.obdetia.scheme

import com.blankj.utilcode.util.GsonUtils
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import java.net.URLDecoder
import java.util.LinkedHashMap

class ResponseEvent : IHandler {
    override fun handle(request: RouteRequest): Boolean {
        try {
            val queryMap = request.uri.queryMap
            val domId = queryMap["domId"] ?: ""
            val response = queryMap["response"]
            val pageId = queryMap["pageId"] ?: ""
            // A missing extra is not decoded and falls back to an empty object.
            val extraData = queryMap["extra"]?.let { URLDecoder.decode(it, "UTF-8") }
            // Gson fills an untyped HashMap, so JSON numbers arrive as Doubles: an extra of
            // {"moduleId":7} yields "7.0".
            val extra = GsonUtils.fromJson(extraData ?: "{}", HashMap::class.java)
            // A moduleId query parameter wins over the one in extra; with neither, an empty string
            // is logged.
            val moduleId = queryMap["moduleId"] ?: (extra["moduleId"]?.toString()) ?: ""
            LogReportUtils.getInstance().addResponseLog(pageId,
                domId,
                pageId,
                "",
                emptyMap<String, Any>(),
                LinkedHashMap<String, Any>().apply {
                    putAll(extra.toMap() as Map<String, Any>)
                    put("moduleId", moduleId)
                },
                response
                )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The route is reported as handled even when decoding or logging threw.
        return true
    }
}
