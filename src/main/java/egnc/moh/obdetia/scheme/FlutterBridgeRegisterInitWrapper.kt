/*
 * Wraps any function that takes an argument map and a MethodChannel.Result, so invoking the
 * wrapper calls that function with the same two arguments.
 */
package egnc.moh.obdetia.scheme

import io.flutter.plugin.common.MethodChannel

internal class FlutterBridgeRegisterInitWrapper(
    private val method: (Map<String?, Any?>, MethodChannel.Result) -> Unit
) : (Map<String?, Any?>, MethodChannel.Result) -> Unit {
    override fun invoke(param: Map<String?, Any?>, result: MethodChannel.Result) {
        method.invoke(param, result)
    }
}
