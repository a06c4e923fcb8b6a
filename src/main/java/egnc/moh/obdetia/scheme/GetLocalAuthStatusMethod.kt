/*
 * Function value for LoginNative.getLocalAuthStatus, bound to one receiver; both arguments are
 * forwarded unchanged.
 */
package egnc.moh.obdetia.scheme

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity 2 given to the superclass has to match the two parameters of invoke and of the
 * descriptor.
 */
internal class GetLocalAuthStatusMethod(receiver: Any) :
  FunctionReferenceImpl(
    2,
    receiver,
    LoginNative::class.java,
    "getLocalAuthStatus",
    "getLocalAuthStatus(Ljava/util/Map;Lio/flutter/plugin/common/MethodChannel\$Result;)V",
    0,
  ),
  Function2<Map<String, Any?>?, MethodChannel.Result, Unit> {
  override operator fun invoke(map: Map<String, Any?>?, result: MethodChannel.Result) {
    (this.receiver as LoginNative).getLocalAuthStatus(map, result)
  }
}
