/*
 * Handles the location-permission scheme route and answers through the ISchemeCallback carried in
 * the request. If fine and coarse location are both granted it replies true at once. Otherwise it
 * first shows an explanation dialog, and only if the user accepts does it ask the system for both
 * permissions. The system's answer maps to true, a dedicated only-coarse error code, or -1. handle
 * always returns true, so the route counts as consumed and the real answer arrives later through
 * the callback.
 */
package egnc.moh.obdetia.scheme

import android.Manifest
import com.blankj.utilcode.util.PermissionUtils
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.base.web.manager.health.EVYDHealth
import egnc.moh.obdetia.scheme.methods.showPermissionDialog
import java.util.Arrays

class LocationPermissionRequest : IHandler {

    val tag: String = "LocationPermissionRequest"

    override fun handle(request: RouteRequest): Boolean{
        // The request's result must be an ISchemeCallback; any other type makes this cast throw.
        val callback = request.result as ISchemeCallback
        // Both permissions are checked together, so holding only one of them falls through to the
        // dialog.
        if (PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            callback.onResult(SchemeResponse(true))
            return true
        }
        // The dialog answers asynchronously. Declining it reports -1 with an empty message and
        // never shows the system prompt.
        showPermissionDialog("location"){
            if (it){
                handleRequest(this, callback)
            }else{
                callback.onError(-1, "")
            }
        }
        return true
    }

    private fun handleRequest(
        request: LocationPermissionRequest,
        callback: ISchemeCallback
    ) {
        // Both permissions are requested in one call, so the callback below fires once with the
        // combined outcome.
        PermissionUtils.permission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .callback { isAllGranted: Boolean, granted: MutableList<String>, deniedForever: MutableList<String>, denied: MutableList<String> ->
                EvydLog.e2File(
                    request.tag,
                    "isAllGranted = " + isAllGranted + "  granted = " + Arrays.toString(granted.toTypedArray()) + "  denied = " + denied + "  deniedForever = " + Arrays.toString(deniedForever.toTypedArray())
                )
                // isAllGranted is true only when both permissions were granted. The next branch
                // re-reads the current state to catch a user who granted only approximate
                // location; that case is reported with CODE_ONLY_COARSE_LOCATION and a null
                // message.
                if (isAllGranted) {
                    // 预授权成功
                    callback.onResult(SchemeResponse(true))
                } else if (PermissionUtils.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    !PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // 只有粗略定位权限，缺少精确定位权限
                    callback.onError(EVYDHealth.ErrorCode.CODE_ONLY_COARSE_LOCATION, null)
                } else {
                    // Every other outcome, including permissions denied forever, reports -1 with
                    // an empty message.
                    callback.onError(-1, "")
                }
            }
            .request()
    }

}
