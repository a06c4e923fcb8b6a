/*
 * Scheme handler that reads a JSON "params" query value and shows a permission dialog for its
 * "type". The dialog's result is passed back as a SchemeResponse when the request's result is an
 * ISchemeCallback.
 */
package egnc.moh.obdetia.scheme.methods

import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.base.config.EvydEnvWrapper
import org.json.JSONObject

class RequestPermissionDialog: IHandler {

    override fun handle(request: RouteRequest): Boolean {
        try {
            // Without a params value, no dialog is shown and no response is sent.
            val params = request.uri.queryMap["params"] as String?
            if (params != null) {
                val jsonObject = JSONObject(params)
                val type = jsonObject.optString("type") ?: ""

                // An unknown type is passed through as given.
                showPermissionRequestDialog(type) {
                    (request.result as? ISchemeCallback)?.onResult(SchemeResponse(it))
                }

                return true
            }
        } catch (e: Exception) {
            (request.result as? ISchemeCallback)?.onResult(SchemeResponse(false))
            // A parse failure or any other exception answers false and prints the trace outside
            // production.
            if (!EvydEnvWrapper.isProd()) {
                e.printStackTrace()
            }
        }

        // Every path reports the request as handled.
        return true
    }
}
