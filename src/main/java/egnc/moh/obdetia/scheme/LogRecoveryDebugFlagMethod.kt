/*
 * A singleton function value for the top-level logRecoveryDebugFlag. With no receiver to bind, one
 * shared instance serves every caller.
 */
package egnc.moh.obdetia.scheme

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Class.forName runs when the object is first initialized, so if the facade class is missing, that
 * first access fails with an initialization error.
 */
internal object LogRecoveryDebugFlagMethod :
  FunctionReferenceImpl(
    2,
    // file facade class that holds the top-level function
    Class.forName("egnc.moh.obdetia.scheme.LogRecoveryKt"),
    "logRecoveryDebugFlag",
    "logRecoveryDebugFlag(Ljava/util/Map;Lio/flutter/plugin/common/MethodChannel\$Result;)V",
    1,
  ),
  Function2<Map<String, Any?>?, MethodChannel.Result, Unit> {
  override operator fun invoke(map: Map<String, Any?>?, result: MethodChannel.Result) {
    // Calls the top-level function directly, with no cast or receiver involved.
    logRecoveryDebugFlag(map, result)
  }
}
