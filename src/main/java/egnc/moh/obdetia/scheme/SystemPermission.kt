/*
 * Scheme handler that opens the app's settings details page through PermissionUtils, then reports
 * {"data": true} to the request's callback.
 */
package egnc.moh.obdetia.scheme

import com.blankj.utilcode.util.PermissionUtils
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse

class SystemPermission : IHandler {
    /**
     * The reply is sent as soon as the page is launched.
     */
    override fun handle(request: RouteRequest): Boolean {
        PermissionUtils.launchAppDetailsSettings()
        (request.result as ISchemeCallback).onResult(SchemeResponse(mapOf("data" to true)))
        return true
    }

}
