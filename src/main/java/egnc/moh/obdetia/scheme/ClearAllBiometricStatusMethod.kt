/*
 * Returns clearAllBiometricStatus bound to the given LoginNative, typed as a handler that accepts
 * null arguments.
 */
package egnc.moh.obdetia.scheme

import io.flutter.plugin.common.MethodChannel

fun clearAllBiometricStatusMethod(loginNative: LoginNative): (Map<String, Any>?, MethodChannel.Result) -> Unit = loginNative::clearAllBiometricStatus
