/*
 * Replies on the request's callback whether location permission is granted.
 * PermissionUtils.isGranted gets both fine and coarse location, so true needs both granted, and a
 * coarse-only grant gives false.
 */
package egnc.moh.obdetia.scheme

import android.Manifest

import com.blankj.utilcode.util.PermissionUtils
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse

/**
 * 定位权限检查
 */
class LocationPermissionCheck: IHandler {
    override fun handle(request: RouteRequest): Boolean {
        val success = PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        (request.result as ISchemeCallback).onResult(SchemeResponse(success))
        return true
    }
}
