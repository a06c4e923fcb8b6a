/*
 * Answers a scheme request with a snapshot of page state: the last and current page ids from
 * LogReportUtils, plus the URL of the top activity when it is a WebViewActivity. All three are put
 * into cache, and its string form is sent back.
 */
package egnc.moh.obdetia.scheme

import com.blankj.utilcode.util.ActivityUtils
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.base.config.EvydEnvWrapper
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.base.web.WebViewActivity

class GetCache : IHandler {

    override fun handle(request: RouteRequest): Boolean {
        // The page ids are read on the calling thread before any UI work is scheduled.
        cache.put("last_page_id", LogReportUtils.getInstance().lastPageId)
        cache.put("current_page_id", LogReportUtils.getInstance().currentPageId)

        // The top activity is fetched again inside the UI block, because the one that scheduled
        // the block may no longer be on top when it runs.
        ActivityUtils.getTopActivity().runOnUiThread {
            try {
                val topActivity = ActivityUtils.getTopActivity()
                if (topActivity is WebViewActivity) {
                    cache.put("url", topActivity.currentUrl)
                } else {
                    // For any top activity that is not a web page, url is put as null.
                    cache.put("url", null)
                }

                (request.result as? ISchemeCallback)?.onResult(
                    SchemeResponse(
                        cache.toString()
                    )
                )

            } catch (ex : Exception) {
                // If the block throws, no reply is sent; the stack trace is printed only outside
                // production.
                if (!EvydEnvWrapper.isProd()) {
                    ex.printStackTrace()
                }
            }
        }

        // Returns true at once; the reply comes later from the UI thread, and only if
        // request.result is an ISchemeCallback.
        return true
    }
}
