/*
 * Turns a scheme URI into a custom log entry named by its action query value, with page fields and
 * the URL-decoded extra JSON as extra data. Any failure is printed and nothing is logged.
 */
package egnc.moh.obdetia.scheme

import com.blankj.utilcode.util.GsonUtils
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import java.net.URLDecoder

class CustomEvent : IHandler {
    override fun handle(request: RouteRequest): Boolean {
        try {
            val uri = request.uri
            val queryMap = uri.queryMap
            val domId = queryMap["domId"] ?: ""
            val action = queryMap["action"] ?: ""
            val pageType = queryMap["pageType"] ?: ""
            val pageId = queryMap["pageId"] ?: ""
            val extra = queryMap["extra"]?.let { URLDecoder.decode(it, "UTF-8") }
            val map: HashMap<String, Any?> =
                GsonUtils.fromJson(extra ?: "{}", HashMap::class.java) as HashMap<String, Any?>
            val moduleId = queryMap["moduleId"] ?: map["moduleId"]?.toString() ?: ""
            // domId is sent under the cTitle key. moduleId comes from the query first, then from
            // extra, else it is empty.
            LogReportUtils.getInstance().addDefaultLog(action,
                mapOf("pageType" to pageType, "cTitle" to domId, "pageId" to pageId,"moduleId" to moduleId)
                , map)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }
}
