/*
 * Adapts a HealthMethods receiver into a two-argument function that passes each call's argument
 * map and result straight to requestHealthPermission.
 */
package egnc.moh.obdetia.scheme

import io.flutter.plugin.common.MethodChannel

internal class RequestHealthPermissionMethod(private val receiver: HealthMethods) : Function2<Map<String?, Any?>, MethodChannel.Result, Unit> {
    override fun invoke(param: Map<String?, Any?>, result: MethodChannel.Result) {
        receiver.requestHealthPermission(param, result)
    }
}
