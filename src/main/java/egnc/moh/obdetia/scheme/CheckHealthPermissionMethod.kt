/*
 * Binds HealthMethods.checkHealthPermission to a receiver and exposes it as a Function2 over a
 * non-null map and a MethodChannel.Result.
 */
package egnc.moh.obdetia.scheme

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The name and JVM descriptor passed up identify the target for reflection and equality, so two
 * instances with equal receivers compare equal.
 */
internal class CheckHealthPermissionMethod(receiver: Any) :
  FunctionReferenceImpl(
    2,
    receiver,
    HealthMethods::class.java,
    "checkHealthPermission",
    "checkHealthPermission(Ljava/util/Map;Lio/flutter/plugin/common/MethodChannel\$Result;)V",
    0,
  ),
  Function2<Map<String, Any?>, MethodChannel.Result, Unit> {
  override operator fun invoke(map: Map<String, Any?>, result: MethodChannel.Result) {
    (this.receiver as HealthMethods).checkHealthPermission(map, result)
  }
}
