/*
 * Wraps HealthMethods.checkHealthPermission4Pop as a Function2 bound to a single receiver, so a
 * caller can pass the non-null map and the result object in one call.
 */
package egnc.moh.obdetia.scheme

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class CheckHealthPermission4PopMethod(receiver: Any) :
  FunctionReferenceImpl(
    2,
    receiver,
    HealthMethods::class.java,
    "checkHealthPermission4Pop",
    "checkHealthPermission4Pop(Ljava/util/Map;Lio/flutter/plugin/common/MethodChannel\$Result;)V",
    0,
  ),
  Function2<Map<String, Any?>, MethodChannel.Result, Unit> {
  /**
   * Forwards both arguments unchanged; the constructor does no type check, so a wrong receiver
   * type only fails at this cast.
   */
  override operator fun invoke(map: Map<String, Any?>, result: MethodChannel.Result) {
    (this.receiver as HealthMethods).checkHealthPermission4Pop(map, result)
  }
}
