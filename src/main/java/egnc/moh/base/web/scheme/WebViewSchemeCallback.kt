/*
 * Sends the result or error of a scheme call back to the web page through JSSchemeExecutor. The
 * constructor parses the URI once and takes callId from the JSON in its params query value. A
 * missing params value or callId leaves callId empty. Every later reply reuses that callId and
 * uses the URI path as the scheme name.
 */
package egnc.moh.base.web.scheme

import android.app.Activity
import com.welvolor.mobile.scheme.scheme.EvydUri
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.IUri
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import com.google.gson.Gson
import egnc.moh.base.config.EvydEnvWrapper
import java.lang.ref.WeakReference
import org.json.JSONObject

class WebViewSchemeCallback constructor(

    private val jsExecutor: JSSchemeExecutor,
    uri: String,
    var ac: WeakReference<Activity?>
) : ISchemeCallback {

    var uri: IUri? = null
    private var callId: String = ""
    /**
     * Set to false when the URI or its params JSON fails to parse. Both callbacks then send
     * nothing, so the page gets no reply.
     */
    private var validURI = true

    init {
        try {
            this.uri = EvydUri(uri)
            val queryMap = this.uri?.queryMap

            queryMap?.get("params")?.let { paramsStr ->
                val jsonObj = JSONObject(paramsStr)
                if (jsonObj.has("callId")) {
                    callId = jsonObj.optString("callId")
                }
            }
        } catch (ex: Exception) {
            if (!EvydEnvWrapper.isProd()) {
                ex.printStackTrace()
            }
            validURI = false
        }
    }

    override fun onResult(schemeResponse: SchemeResponse) {
        val dataStr = Gson().toJson(schemeResponse.data)
        // String data is passed as it is, so JSSchemeExecutor can still detect JSON text in it.
        // Other values are serialized with Gson first.
        var dataRealStr = if (schemeResponse.data is String) schemeResponse.data.toString() else dataStr

        if (validURI) {
            jsExecutor.execute(callId, uri!!.path, data = dataRealStr)
        }
    }

    override fun onError(code: Int, eror: Any?) {
        if (validURI) {
            jsExecutor.execute(callId, uri!!.path, code, eror?.toString() ?: "", null)
        }
    }
}
