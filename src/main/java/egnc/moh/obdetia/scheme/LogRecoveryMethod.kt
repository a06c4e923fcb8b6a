/*
 * A singleton wrapper that exposes the top-level logRecovery as a Function2 with a nullable map.
 * It shares its facade class with logRecoveryDebugFlag.
 */
package egnc.moh.obdetia.scheme

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The owner is looked up by name when the object is initialized; renaming the file that declares
 * logRecovery breaks that lookup.
 */
internal object LogRecoveryMethod :
  FunctionReferenceImpl(
    2,
    // file facade class that holds the top-level function
    Class.forName("egnc.moh.obdetia.scheme.LogRecoveryKt"),
    "logRecovery",
    "logRecovery(Ljava/util/Map;Lio/flutter/plugin/common/MethodChannel\$Result;)V",
    1,
  ),
  Function2<Map<String, Any?>?, MethodChannel.Result, Unit> {
  override operator fun invoke(map: Map<String, Any?>?, result: MethodChannel.Result) {
    // Invokes the function itself, without reflection.
    logRecovery(map, result)
  }
}
