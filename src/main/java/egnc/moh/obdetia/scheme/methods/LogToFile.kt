/*
 * Passes the call's params map to Log2File, then replies with null.
 */
package egnc.moh.obdetia.scheme.methods

import egnc.moh.obdetia.scheme.Log2File
import io.flutter.plugin.common.MethodChannel

fun logToFile(params: Map<String, Any>, result: MethodChannel.Result) {
    Log2File.log(params)
    result.success(null)
}
