/*
 * Holds a reference to the top-level requestNotification, which replies through the supplied
 * MethodChannel.Result.
 */
package egnc.moh.obdetia.scheme

import egnc.moh.obdetia.scheme.methods.requestNotification
import io.flutter.plugin.common.MethodChannel

val RequestNotificationMethod: (Map<String, Any>, MethodChannel.Result) -> Unit = ::requestNotification
