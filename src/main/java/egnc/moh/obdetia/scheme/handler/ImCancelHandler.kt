/*
 * Tells the shared ImFileManager instance to cancel all its tasks, then reports the route as
 * handled without replying to any callback.
 */
package egnc.moh.obdetia.scheme.handler

import com.welvolor.core.multipicker.compress.ImFileManager
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest

class ImCancelHandler: IHandler {
    override fun handle(request: RouteRequest): Boolean {
        ImFileManager.getInstance().apply {
            cancelAllTasks()
        }
        return true
    }
}
