/*
 * Exposes handle of the given DialogHandler as a channel handler; its argument map cannot be null.
 */
package egnc.moh.obdetia.scheme

import egnc.moh.obdetia.scheme.dialogHandler.DialogHandler
import io.flutter.plugin.common.MethodChannel

fun dialogHandlerHandleMethod(dialogHandler: DialogHandler): (Map<String, Any>, MethodChannel.Result) -> Unit = dialogHandler::handle
