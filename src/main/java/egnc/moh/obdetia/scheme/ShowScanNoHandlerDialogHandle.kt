/*
 * Adapts handle of the given ShowScanNoHandlerDialogMethod into a channel handler; unlike the
 * LoginNative adapters, its argument map cannot be null.
 */
package egnc.moh.obdetia.scheme

import egnc.moh.obdetia.scheme.dialogHandler.ShowScanNoHandlerDialogMethod
import io.flutter.plugin.common.MethodChannel

fun showScanNoHandlerDialogHandle(dialogMethod: ShowScanNoHandlerDialogMethod): (Map<String, Any>, MethodChannel.Result) -> Unit = dialogMethod::handle
