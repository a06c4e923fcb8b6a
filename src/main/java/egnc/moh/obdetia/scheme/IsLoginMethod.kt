/*
 * Returns isLogin bound to the given LoginNative, so the handler keeps that instance.
 */
package egnc.moh.obdetia.scheme

import io.flutter.plugin.common.MethodChannel

fun isLoginMethod(loginNative: LoginNative): (Map<String, Any>?, MethodChannel.Result) -> Unit = loginNative::isLogin
