/*
 * Bridges ISchemeCallback to a Flutter MethodChannel.Result. Success replies with the response's
 * data. Errors reply with the code as a string and no message or details.
 */
package com.welvolor.mobile.scheme.scheme.callback

import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import io.flutter.plugin.common.MethodChannel

class FlutterSchemeCallback(private val result: MethodChannel.Result) : ISchemeCallback {
    override fun onResult(schemeResponse: SchemeResponse) {
        result.success(schemeResponse.data)
    }

    override fun onError(code: Int, eror: Any?) {
        result.error(code.toString(), null, null)
    }
}
