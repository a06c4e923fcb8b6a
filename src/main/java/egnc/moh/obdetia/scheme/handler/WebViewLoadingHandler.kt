/*
 * Shows or hides a loading state on the activity behind a web view scheme request, chosen by the
 * handler's show flag. The result is reported through the request's ISchemeCallback. The work is
 * launched on the main dispatcher, so handle returns true at once.
 */
package egnc.moh.obdetia.scheme.handler

import com.welvolor.core.camera.ExceptionUtils
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse

import egnc.moh.base.pages.SimpleStateActivity
import egnc.moh.base.view.MultiStateView
import egnc.moh.base.web.WebViewActivity
import egnc.moh.base.web.scheme.WebViewRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * show is mutable, and each coroutine reads its value when it runs, not when handle is called.
 */
class WebViewLoadingHandler constructor(var show: Boolean) : IHandler {

    val tag = "WebViewLoadingHandler"

    override fun handle(request: RouteRequest): Boolean {

        CoroutineScope(Dispatchers.Main).launch {
            try {
                if (request is WebViewRequest) {
                    val activity = request.delegate?.activity
                    if (activity != null) {
                        if (activity is WebViewActivity) {
                            // For example, show = true maps to LOADING and show = false maps to
                            // CONTENT on the activity's multi-state view.
                            val state = if (show) MultiStateView.ViewState.LOADING
                                        else MultiStateView.ViewState.CONTENT
                            activity.mMultiStateView.setViewState(state)

                            val callback = request.result as ISchemeCallback
                            callback.onResult(SchemeResponse(true))
                            // Returning here stops the shared success report below from firing a
                            // second time.
                            return@launch
                        } else if (activity is SimpleStateActivity) {
                            if (show) {
                                activity.startLoading()
                            } else {
                                activity.stopLoading()
                            }
                        }
                        val callback = request.result as ISchemeCallback
                        callback.onResult(SchemeResponse(true))
                    }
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
