/*
 * Wraps LoginNative.showToast, bound to one receiver, as a Function2 with a nullable map.
 */
package egnc.moh.obdetia.scheme

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ShowToastMethod(receiver: Any) :
  FunctionReferenceImpl(
    2,
    receiver,
    LoginNative::class.java,
    "showToast",
    "showToast(Ljava/util/Map;Lio/flutter/plugin/common/MethodChannel\$Result;)V",
    0,
  ),
  Function2<Map<String, Any?>?, MethodChannel.Result, Unit> {
  /**
   * Forwards unchanged; the receiver must be a LoginNative for the cast to succeed.
   */
  override operator fun invoke(map: Map<String, Any?>?, result: MethodChannel.Result) {
    (this.receiver as LoginNative).showToast(map, result)
  }
}
