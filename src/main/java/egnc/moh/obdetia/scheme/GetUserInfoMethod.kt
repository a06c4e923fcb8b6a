/*
 * Holds a reference to the top-level getUserInfo, typed as a handler whose arguments cannot be
 * null.
 */
package egnc.moh.obdetia.scheme

import egnc.moh.obdetia.scheme.methods.getUserInfo
import io.flutter.plugin.common.MethodChannel

val GetUserInfoMethod: (Map<String, Any>, MethodChannel.Result) -> Unit = ::getUserInfo
