/*
 * A receiver-bound function value for LoginNative.saveLoginInfo, taking a nullable argument map.
 */
package egnc.moh.obdetia.scheme

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class SaveLoginInfoMethod(receiver: Any) :
  FunctionReferenceImpl(
    2,
    receiver,
    LoginNative::class.java,
    "saveLoginInfo",
    "saveLoginInfo(Ljava/util/Map;Lio/flutter/plugin/common/MethodChannel\$Result;)V",
    0,
  ),
  Function2<Map<String, Any?>?, MethodChannel.Result, Unit> {
  /**
   * Delegates as is; the map, whether null or not, goes to saveLoginInfo unchanged.
   */
  override operator fun invoke(map: Map<String, Any?>?, result: MethodChannel.Result) {
    (this.receiver as LoginNative).saveLoginInfo(map, result)
  }
}
