/*
 * A singleton wrapper for the top-level videoConsultation from package unnamed, taking a non-null
 * map and a MethodChannel.Result.
 */
package egnc.moh.obdetia.scheme

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl
import unnamed.videoConsultation

/**
 * Class.forName on the facade runs when the object is initialized, and the name must match the
 * file declaring videoConsultation. Otherwise the first use fails.
 */
internal object VideoConsultationMethod :
  FunctionReferenceImpl(
    2,
    // file facade class that holds the top-level function
    Class.forName("unnamed.VideoConsultationKt"),
    "videoConsultation",
    "videoConsultation(Ljava/util/Map;Lio/flutter/plugin/common/MethodChannel\$Result;)V",
    1,
  ),
  Function2<Map<String, Any?>, MethodChannel.Result, Unit> {
  override operator fun invoke(map: Map<String, Any?>, result: MethodChannel.Result) {
    // Invokes the imported function directly, with no receiver and no cast.
    videoConsultation(map, result)
  }
}
