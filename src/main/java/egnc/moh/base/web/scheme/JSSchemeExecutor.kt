/*
 * Turns the outcome of a scheme call into a JavaScript snippet that reports it back to the page,
 * and hands that snippet to the IJSCallback. The payload holds callId, scheme, and a params object
 * with code, message and data.
 */
package egnc.moh.base.web.scheme

import org.json.JSONArray
import org.json.JSONObject

class JSSchemeExecutor constructor(private val jsCallback: IJSCallback) {


    fun execute(callId: String, scheme: String, code: Int = 0, message: String = "", data: String?) {
        val callObj = JSONObject()
        callObj.put("callId", callId)
        callObj.put("scheme", scheme)
        val params = JSONObject()
        params.put("code", code)
        params.put("message", message)
        // Text that looks like a JSON object or array is embedded as structured JSON. If parsing
        // fails, it falls back to the trimmed string, so malformed text still reaches the page.
        if (data != null && data.trim().startsWith("{") && data.trim().endsWith("}")) {
            try {
                params.put("data", JSONObject(data.trim()))
            } catch (e: Exception) {
                e.printStackTrace()
                params.put("data", data.trim())
            }
        } else if (data != null && data.trim().startsWith("[") && data.trim().endsWith("]")) {
            try {
                params.put("data", JSONArray(data.trim()))
            } catch (e: Exception) {
                e.printStackTrace()
                params.put("data", data.trim())
            }
        } else {
            // Null data becomes an empty string, so the params object always has a data key.
            params.put("data", if (data == null) "" else data.trim())
        }
        callObj.put("params", params)
        // The payload is inlined as a JavaScript object literal, and the page gets it as
        // event.detail of a schemeCallback event on window, e.g.
        // detail:{"callId":"7","scheme":"/x","params":{...}}.
        val script = "window.dispatchEvent(new CustomEvent(\"schemeCallback\",{detail:$callObj}));"
        jsCallback.call(script)
    }
}
