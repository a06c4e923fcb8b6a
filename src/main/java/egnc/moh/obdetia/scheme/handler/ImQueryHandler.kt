/*
 * Builds a list of paths from the "pathList" array in the JSON params, asks the shared
 * ImFileManager for the tasks that match them, and returns that result map to the caller. A
 * missing or empty list, an empty result, or params that cannot be parsed each lead to an error
 * reply with code -1.
 */
package egnc.moh.obdetia.scheme.handler

import com.welvolor.core.multipicker.compress.ExceptionUtils
import com.welvolor.core.multipicker.compress.ImFileManager
import com.welvolor.core.multipicker.event.EventLogReport
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import org.json.JSONObject
import java.net.URLDecoder
import java.util.ArrayList

class ImQueryHandler: IHandler {
    override fun handle(request: RouteRequest): Boolean {
        //参数格式
        val paramsJson = request.uri.queryMap["params"] as String? ?: "{}"
        try {
            JSONObject(paramsJson).apply {
                val jsonArray = optJSONArray("pathList")
                val queryList = ArrayList<String>()
                jsonArray?.apply {
                    for (i in 0 until length()) {
                        // Each entry is URL-decoded as UTF-8, so "a%20b.jpg" becomes "a b.jpg" and
                        // "+" becomes a space; an invalid escape makes URLDecoder throw
                        // IllegalArgumentException, which lands in the catch.
                        queryList.add(URLDecoder.decode(getString(i), "UTF-8"))
                    }
                }

                if (queryList.isEmpty()) {
                    (request.result as ISchemeCallback).onError(-1, "error query params")
                    // apply is inline, so this return leaves handle itself and queryTasks is never
                    // called; a missing pathList and an empty one both end here.
                    return true
                }

                val queryResult = ImFileManager.getInstance().queryTasks(queryList)
                EvydLog.d("ImQueryHandler", "query result: $queryResult")
                if (queryResult.isEmpty()) {
                    (request.result as ISchemeCallback).onError(-1, "empty result")
                    return true
                }
                (request.result as ISchemeCallback).onResult(SchemeResponse(queryResult))
            }
        } catch (e: Exception) {
            EvydLog.d(TAG, "end by JSONException:$e")
            EventLogReport.getInstance().report("$TAG ${ExceptionUtils.convert(e)}")
            (request.result as? ISchemeCallback)?.onError(-1, "error query params")
        }

        return true
    }

    companion object{
        private const val TAG = "ImFileHandler"
    }
}
