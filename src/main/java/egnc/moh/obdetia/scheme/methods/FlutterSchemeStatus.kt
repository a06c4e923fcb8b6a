/*
 * Process-wide lazy singleton that records whether init was reported finished and holds one
 * pending callback to run at that moment.
 */
package egnc.moh.obdetia.scheme.methods

import io.flutter.plugin.common.MethodChannel

class FlutterSchemeStatus private constructor() {

    var init = false
        private set

    var callBack: (() -> Unit)? = null

    companion object {
        @get:JvmName("instance")
        val instance: FlutterSchemeStatus by lazy { FlutterSchemeStatus() }
        @JvmStatic fun getInstance() = instance
    }

    /**
     * Sets init, runs any pending callBack once and clears it, then replies 0.
     */
    fun initFinish(map: Map<String, Any>?, result: MethodChannel.Result) {
        init = true
        callBack?.invoke()
        callBack = null
        result.success(0)
    }
}
