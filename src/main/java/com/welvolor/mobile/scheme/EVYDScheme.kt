/*
 * Gives one lazily created entry point to the scheme router. Registration, lookup and handling are
 * forwarded to Router.instance. The protocol, the native-event table and the Dart event callback
 * it reads and writes are the ones SchemePlugin fills in when it attaches to the engine.
 */
package com.welvolor.mobile.scheme

import com.welvolor.mobile.scheme.scheme.IDispatcher
import com.welvolor.mobile.scheme.scheme.Result
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.Router
import io.flutter.plugin.common.MethodChannel

/**
 * @suppress
 */
class EVYDScheme private constructor() {

    companion object {
        @JvmStatic
        @get:JvmName("instance")
        val instance: EVYDScheme by lazy {
            EVYDScheme()
        }
        @JvmStatic fun getInstance() = instance
    }

    /**
     * Null is ignored, and nothing is stored while Router.protocol is still null.
     */
    fun setProtocol(value: String?) {
        if (value != null) {
            Router.protocol?.protocol = value
        }
    }

    fun getProtocol(): String? {
        return Router.protocol?.protocol
    }

    fun register(uri: String, handler: IDispatcher) {
        Router.instance.register(uri, handler)
    }

    fun unRegister(uri: String) {
        Router.instance.unRegister(uri)
    }

    fun process(request: RouteRequest): Boolean {
        return Router.instance.handle(request)
    }

    fun process(uri: String, result: Result?): Boolean {
        return Router.instance.handle(uri, result)
    }

    fun find(uri: String): IDispatcher? {
        return Router.instance.find(uri)
    }

    /**
     * @param name 调用dart那边指定的方法名
     */
    fun registerNativeEvent(name: String, func: (event: Map<String, Any>, result: MethodChannel.Result) -> Unit) {
        // Replaces any handler already stored under the same name; SchemePlugin looks handlers up
        // here when Dart sends native_event.
        Router.nativeEvent[name] = func
    }

    /**
     * 如果你想用这个，在dart侧需要注册好flutterEvent
     * @param name 调用dart那边指定的方法名
     * @param params 必须传
     */
    fun callFlutterEvent(name: String, params: Map<String, Any?>, result: MethodChannel.Result?) {
        // Does nothing until SchemePlugin has set Router.flutterEvent on engine attach.
        Router.flutterEvent?.invoke(name, params, result)
    }
}
