/*
 * A singleton function value for the top-level showPermissionDialog from the methods package,
 * taking a non-null map and a result. There is no receiver to bind.
 */
package egnc.moh.obdetia.scheme

import egnc.moh.obdetia.scheme.methods.showPermissionDialog
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The facade class name must match where showPermissionDialog is declared, or Class.forName fails
 * when this object is first used.
 */
internal object ShowPermissionDialogMethod :
  FunctionReferenceImpl(
    2,
    // file facade class that holds the top-level function
    Class.forName("egnc.moh.obdetia.scheme.methods.PermissionDialogKt"),
    "showPermissionDialog",
    "showPermissionDialog(Ljava/util/Map;Lio/flutter/plugin/common/MethodChannel\$Result;)V",
    1,
  ),
  Function2<Map<String, Any?>, MethodChannel.Result, Unit> {
  override operator fun invoke(map: Map<String, Any?>, result: MethodChannel.Result) {
    // Calls the imported function directly; the metadata above is not consulted on this path.
    showPermissionDialog(map, result)
  }
}
