/*
 * Binds FlutterSchemeStatus.initFinish to a receiver and exposes it as a two-argument function
 * over a nullable map and a result. Its target is neither a LoginNative nor a HealthMethods
 * handler.
 */
package egnc.moh.obdetia.scheme

import egnc.moh.obdetia.scheme.methods.FlutterSchemeStatus
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class InitFinishMethod(receiver: Any) :
  FunctionReferenceImpl(
    2,
    receiver,
    FlutterSchemeStatus::class.java,
    "initFinish",
    "initFinish(Ljava/util/Map;Lio/flutter/plugin/common/MethodChannel\$Result;)V",
    0,
  ),
  Function2<Map<String, Any?>?, MethodChannel.Result, Unit> {
  /**
   * The receiver must be a FlutterSchemeStatus instance, or this cast throws ClassCastException.
   */
  override operator fun invoke(map: Map<String, Any?>?, result: MethodChannel.Result) {
    (this.receiver as FlutterSchemeStatus).initFinish(map, result)
  }
}
