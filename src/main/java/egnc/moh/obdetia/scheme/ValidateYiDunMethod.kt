/*
 * Binds validateYiDun to the given LoginNative as a handler that accepts null arguments.
 */
package egnc.moh.obdetia.scheme

import io.flutter.plugin.common.MethodChannel

fun validateYiDunMethod(loginNative: LoginNative): (Map<String, Any>?, MethodChannel.Result) -> Unit = loginNative::validateYiDun
