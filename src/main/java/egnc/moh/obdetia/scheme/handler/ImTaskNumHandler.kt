/*
 * Reports how many tasks the shared ImFileManager holds by replying {"num": count} to the route's
 * callback, then returns true.
 */
package egnc.moh.obdetia.scheme.handler

import com.welvolor.core.multipicker.compress.ImFileManager
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse

class ImTaskNumHandler: IHandler {
    override fun handle(request: RouteRequest): Boolean {

        // This handler has no try block, so the cast of request.result to ISchemeCallback below
        // must succeed for handle to return normally.
        val taskNumber = ImFileManager.getInstance().getTaskNumber()

        EvydLog.d("ImTaskNumHandler", "taskNumber : $taskNumber")

        (request.result as ISchemeCallback).onResult(
            SchemeResponse(
                mapOf<String, Any>("num" to taskNumber)
            )
        )

        return true
    }
}
