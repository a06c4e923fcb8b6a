/*
 * Holds a reference to the top-level getCommonHeader, typed as a handler whose arguments cannot be
 * null.
 */
package egnc.moh.obdetia.scheme

import egnc.moh.obdetia.scheme.methods.getCommonHeader
import io.flutter.plugin.common.MethodChannel

val GetCommonHeaderMethod: (Map<String, Any>, MethodChannel.Result) -> Unit = ::getCommonHeader
