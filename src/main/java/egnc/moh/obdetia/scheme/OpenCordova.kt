/*
 * Only writes the request URI to the file log and returns true, marking the route handled without
 * opening any page.
 */
package egnc.moh.obdetia.scheme

import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest

class OpenCordova : IHandler {
    override fun handle(request: RouteRequest): Boolean {
        EvydLog.d2File("OpenCordova", "handle: ${request.uri.toString()}")
        return true
    }


}
