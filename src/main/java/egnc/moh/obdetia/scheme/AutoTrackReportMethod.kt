/*
 * Adapts HealthMethods.autoTrackReport, bound to one receiver, into a two-argument Kotlin function
 * that takes a non-null argument map and a MethodChannel.Result.
 */
package egnc.moh.obdetia.scheme

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AutoTrackReportMethod(receiver: Any) :
  FunctionReferenceImpl(
    2,
    receiver,
    HealthMethods::class.java,
    "autoTrackReport",
    "autoTrackReport(Ljava/util/Map;Lio/flutter/plugin/common/MethodChannel\$Result;)V",
    0,
  ),
  Function2<Map<String, Any?>, MethodChannel.Result, Unit> {
  /**
   * The receiver is typed Any, so a receiver that is not a HealthMethods throws ClassCastException
   * here on the first call.
   */
  override operator fun invoke(map: Map<String, Any?>, result: MethodChannel.Result) {
    (this.receiver as HealthMethods).autoTrackReport(map, result)
  }
}
