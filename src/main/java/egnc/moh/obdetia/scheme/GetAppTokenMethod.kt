/*
 * Holds a reference to the top-level getAppToken, typed as a handler whose arguments cannot be
 * null.
 */
package egnc.moh.obdetia.scheme

import egnc.moh.obdetia.scheme.methods.getAppToken
import io.flutter.plugin.common.MethodChannel

val GetAppTokenMethod: (Map<String, Any>, MethodChannel.Result) -> Unit = ::getAppToken
