/*
 * Binds LoginNative.openUpgradePage to a receiver and presents it as a Function2 over a nullable
 * map and a result.
 */
package egnc.moh.obdetia.scheme

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenUpgradePageMethod(receiver: Any) :
  FunctionReferenceImpl(
    2,
    receiver,
    LoginNative::class.java,
    "openUpgradePage",
    "openUpgradePage(Ljava/util/Map;Lio/flutter/plugin/common/MethodChannel\$Result;)V",
    0,
  ),
  Function2<Map<String, Any?>?, MethodChannel.Result, Unit> {
  /**
   * This cast throws ClassCastException if the receiver passed to the constructor is not a
   * LoginNative.
   */
  override operator fun invoke(map: Map<String, Any?>?, result: MethodChannel.Result) {
    (this.receiver as LoginNative).openUpgradePage(map, result)
  }
}
