/*
 * Asks GoogleHealth for health-data permission and answers from its completion callback: a
 * SchemeResponse of true on success, otherwise an error of -1 with an empty message.
 */
package egnc.moh.obdetia.scheme

import com.welvolor.core.mobile.android.health.GoogleHealth
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse

/**
 * 请求健康数据权限
 */
class HealthRequest : IHandler {
    override fun handle(request: RouteRequest): Boolean {
        GoogleHealth.requestHealthPermission { success, msg ->
            if (success){
                (request.result as ISchemeCallback).onResult(SchemeResponse(true))
            }else{
                (request.result as ISchemeCallback).onError(-1, "")
            }
        }
        return true
    }
}
