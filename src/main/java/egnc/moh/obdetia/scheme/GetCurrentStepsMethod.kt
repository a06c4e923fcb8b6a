/*
 * Turns a bound HealthMethods receiver into a callable for getCurrentSteps that takes a non-null
 * map and a result object.
 */
package egnc.moh.obdetia.scheme

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class GetCurrentStepsMethod(receiver: Any) :
  FunctionReferenceImpl(
    2,
    receiver,
    HealthMethods::class.java,
    "getCurrentSteps",
    "getCurrentSteps(Ljava/util/Map;Lio/flutter/plugin/common/MethodChannel\$Result;)V",
    0,
  ),
  Function2<Map<String, Any?>, MethodChannel.Result, Unit> {
  /**
   * Delegates without inspecting the map; a receiver of any other type makes this cast throw.
   */
  override operator fun invoke(map: Map<String, Any?>, result: MethodChannel.Result) {
    (this.receiver as HealthMethods).getCurrentSteps(map, result)
  }
}
