/*
 * Forwards bridge calls whose first JSON argument has a type of isServiceRunning or
 * startContactTracing to the router as a ble/tracing scheme URL, and passes the router's answer
 * back asynchronously. process first filters with isMatch, then hands the encoded arguments to
 * Router. Results go to the Cordova_Proxy event channel while a WebViewActivity is on top, and
 * otherwise to the callback.
 */
package egnc.moh.base.web.manager.bridges

import com.blankj.utilcode.util.ActivityUtils
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.Router
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import com.jeremyliao.liveeventbus.LiveEventBus
import egnc.moh.base.web.WebViewActivity
import egnc.moh.base.web.manager.CallMethodManager
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CordovaSendProxyBridgeDispatcher : IBridgeDispatcher {

    companion object {
        const val action = "cordova_send_proxy"
        private const val PARAMS_TYPE = "type"
        private const val TYPE_RUNNING = "isServiceRunning"
        private const val TYPE_TRACING = "startContactTracing"
    }

    @Throws(UnsupportedEncodingException::class, JSONException::class)
    override fun process(
        args: String,
        type: String,
        id: String?,
        methodResultCallback: CallMethodManager.CallMethodResultCallback?
    ): Boolean {
        // False tells the caller the call was not handled, while malformed args throw from isMatch
        // instead.
        if (!isMatch(args)) {
            return false
        }
        val protocol = Router.getProtocol()
        val baseUrl = "${protocol!!.protocol}://ble/tracing"
        // The whole args string is encoded, so [{"type":"startContactTracing"}] becomes
        // params=%5B%7B%22type%22%3A%22startContactTracing%22%7D%5D.
        val url = "$baseUrl?params=${URLEncoder.encode(args, "UTF-8")}"
        Router.getInstance().handle(url, object : ISchemeCallback {
            override fun onResult(schemeResponse: SchemeResponse) {
                val data = schemeResponse.data
                System.out.print("CordovaSendProxyBridgeDispatcher, onResult()------>result:$data")
                when {
                    // In this branch the callback is not called even when present. data must be a
                    // Map, and a missing result key posts the string "null".
                    ActivityUtils.getTopActivity() is WebViewActivity -> {
                        val responseStr = (data as Map<*, *>)["result"].toString()
                        LiveEventBus.get<String>("Cordova_Proxy").post(responseStr)
                    }
                    methodResultCallback != null -> methodResultCallback.onCallMethodResult(
                        action,
                        data,
                        0,
                        "success"
                    )
                    else -> {}
                }
            }

            // Errors go only to the callback and never to the event channel.
            override fun onError(code: Int, eror: Any?) {
                methodResultCallback?.onCallMethodResult(action, null, -1, "failure")
            }
        })
        // True means the request was handed to the router, not that it succeeded.
        return true
    }

    @Throws(JSONException::class)
    private fun isMatch(args: String): Boolean {
        val array = JSONArray(args)
        val paramObj = array[0] as JSONObject
        if (!paramObj.has(PARAMS_TYPE)) {
            return false
        }
        // A type value that is not one of the two strings, including a non-string value, does not
        // match.
        val typeValue = paramObj[PARAMS_TYPE]
        return TYPE_RUNNING == typeValue || TYPE_TRACING == typeValue
    }

}
