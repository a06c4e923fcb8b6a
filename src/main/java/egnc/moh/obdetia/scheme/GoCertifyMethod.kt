/*
 * Presents LoginNative.goCertify as a two-argument function bound to a receiver, with a nullable
 * argument map.
 */
package egnc.moh.obdetia.scheme

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class GoCertifyMethod(receiver: Any) :
  FunctionReferenceImpl(
    2,
    receiver,
    LoginNative::class.java,
    "goCertify",
    "goCertify(Ljava/util/Map;Lio/flutter/plugin/common/MethodChannel\$Result;)V",
    0,
  ),
  Function2<Map<String, Any?>?, MethodChannel.Result, Unit> {
  /**
   * There is no null handling here; a null map reaches goCertify as is.
   */
  override operator fun invoke(map: Map<String, Any?>?, result: MethodChannel.Result) {
    (this.receiver as LoginNative).goCertify(map, result)
  }
}
