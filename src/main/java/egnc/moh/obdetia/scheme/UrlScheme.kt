/*
 * Scheme handler that opens the full request URI as a web page, using options parsed from that
 * URL.
 */
package egnc.moh.obdetia.scheme

import com.blankj.utilcode.util.GsonUtils
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.web.WebViewActivity

class UrlScheme : IHandler {
    override fun handle(request: RouteRequest): Boolean {
        val fullUrl = request.uri.toString()
        val options = parseOptions(fullUrl)
        // Only the exact string "yes" sends the URL to the system browser path. Any other value
        // opens the in-app web view, with the options serialized to JSON.
        if (options["system"] == "yes") {
            WebViewActivity.handleSystemChrome(fullUrl)
        } else {
            EvydEnvironment.openSelfWebView(fullUrl, GsonUtils.toJson(options))
        }
        return true
    }

}
