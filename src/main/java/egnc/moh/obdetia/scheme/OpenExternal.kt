/*
 * Opens a URL from a scheme route in an outside browser. The params query value must be JSON with
 * a url field. The handler returns true once the browser call is made, and false when params is
 * absent or parsing throws.
 */
package egnc.moh.obdetia.scheme

import com.blankj.utilcode.util.ActivityUtils
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest
import egnc.moh.base.config.EvydEnvWrapper
import egnc.moh.base.utils.ExternalUtils
import org.json.JSONObject

class OpenExternal : IHandler {

    override fun handle(request: RouteRequest): Boolean {

        try {
            var params: String? = request.uri.queryMap["params"] as String?
            if (params != null) {
                val uri = JSONObject(params).optString("url")
                val activity = ActivityUtils.getTopActivity()
                ExternalUtils.openInBrowser(activity, uri)
                return true
            }

        }catch (e: Exception) {
            // Stack traces are printed only outside production; either way the handler then
            // returns false.
            if (!EvydEnvWrapper.isProd()) e.printStackTrace()
        }
        return false
    }

}
