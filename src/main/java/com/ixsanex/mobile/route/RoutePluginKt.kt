/*
 * Holds the shared engine lookup and the plugin reference, and provides helpers that send native
 * events to Dart over "route_plugin". sendActivityState and popRoute use only the attached
 * plugin's channel and do nothing while plugin is null. openFlutterRoute can also fall back to a
 * new channel on the cached engine.
 */
@file:JvmName("RoutePluginKt")

package com.ixsanex.mobile.route

import com.ixsanex.mobile.route.bean.PageResult
import com.ixsanex.mobile.route.bean.PageRoute
import com.google.gson.Gson
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel

const val ENGINE_ID = "flutter_default_engine"
const val defaultDartEntrypointFunctionName = "main"
const val defaultInitialRoute = "/"

/**
 * Read from the cache on every access, so it is null until init or the host caches an engine.
 */
val flutterEngine: FlutterEngine?
    get() = FlutterEngineCache.getInstance().get(ENGINE_ID)

fun sendActivityState(isStart: Boolean, uniqueId: String?) {
    RoutePluginLog.i(RoutePlugin.tag, "sendActivityState = isStart : $isStart , uniqueId : $uniqueId ")
    val params = HashMap<String, Any?>()
    params["isStart"] = isStart
    params["uniqueId"] = uniqueId
    plugin?.channel?.invokeMethod("sendActivityState", params)
}

fun openFlutterRoute(route: PageRoute, callback: MethodChannel.Result?) {
    var channel = plugin?.channel
    RoutePluginLog.i(RoutePlugin.tag, "pushRoute = ${Gson().toJson(route)}  channel = $channel")
    if (channel == null) {
        // Falls back to a channel on the cached engine when no plugin instance is attached yet
        FlutterEngineCache.getInstance().get(ENGINE_ID).let { engine ->
            RoutePluginLog.i(RoutePlugin.tag, "pushRoute = ${Gson().toJson(route)}  engine = ${engine}")
            engine?.let { MethodChannel(it.dartExecutor.binaryMessenger, "route_plugin") }?.let {
                channel = it
            }
        }
    }
    RoutePluginLog.i(RoutePlugin.tag, "pushRoute = ${Gson().toJson(route)} 2  channel = $channel")
    // orientation from the route is not included in this map.
    channel?.invokeMethod("openFlutterRoute",
            mapOf(
                    "routeName" to route.routeName,
                    "uniqueId" to route.uniqueId,
                    "arguments" to route.arguments,
                    "flag" to route.flag
            ), callback)
}

fun popRoute(result: PageResult) {
    // Sent as a JSON string, the same form onPopRoute expects from Dart.
    plugin?.channel?.invokeMethod("popRoute", Gson().toJson(result))
}

/**
 * Assigned by onAttachedToEngine and never cleared in this code.
 */
var plugin: RoutePlugin? = null
