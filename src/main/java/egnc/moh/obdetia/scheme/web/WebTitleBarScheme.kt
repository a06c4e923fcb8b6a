/*
 * Routes a title-bar scheme to the web page's delegate: it reads the "params" query value, parses
 * it into a TitleSchemeModel and hands that model to the delegate.
 */
package egnc.moh.obdetia.scheme.web

import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest
import egnc.moh.base.web.scheme.IWebDelegate
import egnc.moh.base.web.scheme.WebViewRequest
import egnc.moh.base.web.title.TitleSchemeModel

class WebTitleBarScheme : IHandler {
    override fun handle(request: RouteRequest): Boolean {
        try {
            if (request is WebViewRequest) {
                val params = request.uri.queryMap["params"] as String?
                val delegate: IWebDelegate? = request.delegate
                if (delegate != null) {
                    val model = TitleSchemeModel.parseFromJson(params)
                    delegate.updateTitleSchemeMode(model)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // True is returned in every case, including requests that are not WebViewRequest, a null
        // delegate, or an exception while parsing.
        return true
    }
}
