/*
 * Bridges the scheme MethodChannel. On engine attach it publishes itself to Router as the Flutter
 * scheme handler and protocol holder, and it installs the callback that sends flutter_event calls
 * to Dart. Incoming calls are routed by method name to native event handlers, route handling, or
 * protocol get and set. Outgoing process and setprotocol calls are posted to the main looper
 * first. Both directions share the protocol string held in schemeName.
 */
package com.welvolor.mobile.scheme

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.welvolor.mobile.scheme.scheme.IFlutterScheme
import com.welvolor.mobile.scheme.scheme.IProtocol
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.Router
import com.welvolor.mobile.scheme.scheme.callback.FlutterSchemeCallback
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class SchemePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, IFlutterScheme, IProtocol {
    private lateinit var channel: MethodChannel
    /**
     * Main-thread handler; the process method and the protocol setter post their channel calls
     * here because platform channel calls must run on the platform thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var schemeName = "";

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        Log.i("marlow", "SchemePlugin onAttachedToEngine")
        // Must run before any other member reads channel, which is lateinit and throws if read
        // earlier.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "scheme")
        channel.setMethodCallHandler(this)
        Router.context = flutterPluginBinding.applicationContext
        Router.flutterScheme = this
        Router.protocol = this
        Router.flutterEvent = { name, params, result ->
            channel.invokeMethod(flutterEvent, mapOf("name" to name, "params" to params), result)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            nativeEvent -> {
                // Expects a map with a String name and a map of params; the casts throw if the
                // arguments have another shape.
                val data = call.arguments as Map<String, Any>
                val name = data["name"] as String
                val params = data["params"] as Map<String, Any>
                val native = Router.nativeEvent[name]
                if (native != null) {
                    // 调用native响应flutter端
                    native.invoke(params, result)
                } else {
                    result.notImplemented()
                }
            }

            processEvent -> {
                val origin = call.argument<String>("origin") ?: ""
                val uniqueId = call.argument<String?>("uniqueId")
                // The Dart result is handed to FlutterSchemeCallback instead of being answered
                // here, and the Boolean that handle returns is discarded.
                val request = RouteRequest(origin, uniqueId, true, FlutterSchemeCallback(result))
                Router.instance.handle(request)
            }

            setProtocolEvent ->{
                val value = call.arguments?.toString()
                if (value != null && value.isNotEmpty()) {
                    // Goes through the property setter, so the value is also posted back to Dart
                    // as setprotocol; null or empty values are ignored but still answered with
                    // success.
                    protocol = value
                }
                result.success(null)
            }

            getProtocolEvent ->{
                result.success(this.schemeName)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun process(arguments: Any?, callback: ((Boolean, Any?) -> Unit)?) {
        handler.post {
            channel.invokeMethod(processEvent, arguments, object : MethodChannel.Result {
                override fun success(data: Any?) {
                    val dataMap = data as? Map<*, *>
                    // Only a map whose code equals 0 counts as success: {code: 0, data: x} gives
                    // (true, x), while {code: 1} or a reply that is not a map gives (false, null).
                    if (dataMap != null && dataMap["code"] == 0) {
                        callback?.invoke(true, dataMap["data"])
                    } else {
                        callback?.invoke(false, null)
                    }
                }

                // An error and a missing Dart handler both report failure with null data.
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    callback?.invoke(false, null)
                }

                override fun notImplemented() {
                    callback?.invoke(false, null)
                }

            })
        }
    }

    override var protocol: String
        get() = this.schemeName
        set(protocol) {
            // The value is stored before the post, so the getter returns it at once.
            this.schemeName = protocol
            handler.post {
                channel.invokeMethod(setProtocolEvent, protocol, null)
            }
        }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.i("marlow", "SchemePlugin onDetachedFromEngine")
        channel.setMethodCallHandler(null)
    }

}
