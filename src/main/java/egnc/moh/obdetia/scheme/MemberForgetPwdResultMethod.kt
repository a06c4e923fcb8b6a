/*
 * Wraps LoginNative.memberForgetPwdResult, bound to a receiver. Unlike most LoginNative wrappers
 * here, its map parameter is non-null.
 */
package egnc.moh.obdetia.scheme

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class MemberForgetPwdResultMethod(receiver: Any) :
  FunctionReferenceImpl(
    2,
    receiver,
    LoginNative::class.java,
    "memberForgetPwdResult",
    "memberForgetPwdResult(Ljava/util/Map;Lio/flutter/plugin/common/MethodChannel\$Result;)V",
    0,
  ),
  Function2<Map<String, Any?>, MethodChannel.Result, Unit> {
  /**
   * Callers must supply a non-null map, and the receiver must be a LoginNative or this cast
   * throws.
   */
  override operator fun invoke(map: Map<String, Any?>, result: MethodChannel.Result) {
    (this.receiver as LoginNative).memberForgetPwdResult(map, result)
  }
}
