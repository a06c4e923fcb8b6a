/*
 * Holds a reference to the top-level isNotificationOn, which replies through the supplied
 * MethodChannel.Result.
 */
package egnc.moh.obdetia.scheme

import egnc.moh.obdetia.scheme.methods.isNotificationOn
import io.flutter.plugin.common.MethodChannel

val IsNotificationOnMethod: (Map<String, Any>, MethodChannel.Result) -> Unit = ::isNotificationOn
