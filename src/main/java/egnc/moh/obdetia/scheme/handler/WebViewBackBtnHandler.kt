/*
 * Hides the default back button of a WebViewActivity in answer to a scheme request and reports the
 * result through the request's ISchemeCallback. The work runs in a coroutine on the main
 * dispatcher, so handle returns true before the button is hidden or any callback fires.
 */
package egnc.moh.obdetia.scheme.handler

import com.welvolor.core.camera.ExceptionUtils
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse

import egnc.moh.base.web.WebViewActivity
import egnc.moh.base.web.scheme.WebViewRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WebViewBackBtnHandler : IHandler {

    val tag = "WebViewBackBtnHandler"

    override fun handle(request: RouteRequest): Boolean {

        CoroutineScope(Dispatchers.Main).launch {
            try {
                if (request is WebViewRequest) {
                    val activity = request.delegate?.activity
                    // Success is still reported when the activity is absent or is not a
                    // WebViewActivity; only the hiding is skipped.
                    if (activity != null) {
                        if (activity is WebViewActivity) {
                            activity.hideDefaultBack()
                        }
                    }
                    val callback = request.result as ISchemeCallback
                    callback.onResult(SchemeResponse(true))
                } else {
                    val callback = request.result as ISchemeCallback
                    callback.onError(-1, null)
                }
            } catch (ex: Exception) {
                EvydLog.e2File(tag, ExceptionUtils.convert(ex))
                val callback = request.result as ISchemeCallback
                callback.onError(-1, null)
            }
        }
        return true
    }

}
