/*
 * Handles barcode_scanner bridge calls by opening a QR code page through Router once camera
 * permission is granted. If permission is missing, process first shows an explanatory dialog
 * through a scheme URL. A true answer leads to the system permission request, and scanning starts
 * only when that request is granted. Every refusal or dialog error, and every scan outcome, is
 * reported through the same callback, with 0 for success and -1 for failure.
 */
package egnc.moh.base.web.manager.bridges

import com.blankj.utilcode.util.PermissionUtils
import com.welvolor.mobile.scheme.EVYDScheme
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.Router
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.base.web.manager.CallMethodManager
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class ScanQrCodeBridgeDispatcher : IBridgeDispatcher {
    companion object {
        const val action = "barcode_scanner"

        /**
         * The failure payload is {"scan": {"message": "Permission denied"}} with code -1, reported
         * under the action type.
         */
        private fun performDenied(callback: CallMethodManager.CallMethodResultCallback?, type: String) {
            val errorList = hashMapOf<String?, Any?>()
            errorList["scan"] = mapOf("message" to "Permission denied")
            callback?.onCallMethodResult(type, errorList, -1, "failure")
        }

        /**
         * Lives in the companion, so the dispatcher to scan with is passed in explicitly.
         */
        private fun requestPermission(
            dispatcher: ScanQrCodeBridgeDispatcher,
            paramsObject: JSONObject,
            type: String,
            id: String?,
            callback: CallMethodManager.CallMethodResultCallback?
        ) {
            PermissionUtils.permission("android.permission.CAMERA")
                .callback(object : PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        dispatcher.scan(paramsObject, type, id, callback)
                    }

                    override fun onDenied() {
                        performDenied(callback, type)
                    }

                })
                .request()
        }
    }

    override fun process(
        params: String,
        type: String,
        id: String?,
        methodResultCallback: CallMethodManager.CallMethodResultCallback?
    ): Boolean {
        val paramsArray = JSONArray(params)
        // Throws JSONException when params is not a JSON array or its first element is not an
        // object.
        val paramsObject = paramsArray.getJSONObject(0)
        if (PermissionUtils.isGranted("android.permission.CAMERA")) {
            scan(paramsObject, type, id, methodResultCallback)
        } else {
            val url = "evydbh://permission/requestDialog?params={\"type\":\"camera\"}"
            EVYDScheme.getInstance().process(url, object : ISchemeCallback {
                override fun onResult(schemeResponse: SchemeResponse) {
                    // Only a Boolean true continues. False, null or any other value counts as
                    // denial.
                    if (schemeResponse.data == true) {
                        requestPermission(this@ScanQrCodeBridgeDispatcher, paramsObject, type, id, methodResultCallback)
                    } else {
                        performDenied(methodResultCallback, type)
                    }
                }

                override fun onError(code: Int, eror: Any?) {
                    performDenied(methodResultCallback, type)
                }
            })
        }


        // Always true, since the permission and scan outcomes arrive later through the callback.
        return true
    }


    fun scan(
        params: JSONObject?,
        type: String,
        id: String?,
        callback: CallMethodManager.CallMethodResultCallback?
    ) {
        // Null params add no query, and {"a":1} becomes ?params=%7B%22a%22%3A1%7D.
        val paramStr = params?.run {
            try {
                "?params=${URLEncoder.encode(toString(), "UTF-8")}"
            } catch (e: UnsupportedEncodingException) {
                throw RuntimeException(e)
            }
        } ?: ""
        // Router.getProtocol() must be non-null here, or the call throws before any callback runs.
        Router.getInstance().handle(
            "${Router.getProtocol()!!.protocol}://page/qrcode${paramStr}",
            object : ISchemeCallback {
                override fun onResult(schemeResponse: SchemeResponse) {
                    val data = schemeResponse.data
                    callback?.onCallMethodResult(type, data, 0, "success")
                }

                override fun onError(code: Int, eror: Any?) {
                    // The error payload is {"code": code, "eror": eror}, passed with -1.
                    val jsonObject = JSONObject()
                    jsonObject.put("code", code)
                    jsonObject.put("eror", eror)
                    callback?.onCallMethodResult(type, jsonObject, -1, "failure")
                }
            })
    }
}
