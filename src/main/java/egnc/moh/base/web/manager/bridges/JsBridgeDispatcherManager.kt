/*
 * Shared registry that routes a bridge call to the dispatcher registered for its type. At
 * construction only the barcode_scanner dispatcher is registered.
 */
package egnc.moh.base.web.manager.bridges

import egnc.moh.base.web.manager.CallMethodManager

class JsBridgeDispatcherManager {
    companion object {
        val instance: JsBridgeDispatcherManager = SingletonHolder.holder
    }

    private object SingletonHolder {
        val holder = JsBridgeDispatcherManager()
    }

    private val map: MutableMap<String, IBridgeDispatcher> = mutableMapOf()

    init {
        map[ScanQrCodeBridgeDispatcher.action] = ScanQrCodeBridgeDispatcher()
    }

    fun dispatcher(
        args: String,
        type: String,
        id: String?,
        methodResultCallback: CallMethodManager.CallMethodResultCallback?
    ): Boolean {
        // Returns false only when no dispatcher matches, and a found dispatcher's own false result
        // still yields true.
        map[type]?.process(args, type, id, methodResultCallback) ?: return false
        return true
    }

}
