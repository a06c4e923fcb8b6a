/*
 * Connects the Flutter "route_plugin" method channel to Android activity navigation. init should
 * run first: it stores the container activity class, registers the lifecycle tracker, forwards
 * app-state changes to Dart, and creates and caches a shared engine under ENGINE_ID if none is
 * cached yet. When an engine attaches the plugin, onAttachedToEngine creates the channel, keeps
 * the application context and publishes the instance in the top-level plugin variable, which the
 * app-state observer and the top-level helpers read. Dart calls then reach onMethodCall, which
 * either starts a container activity or finishes or hands a result to the activity matching a
 * unique id.
 */
package com.ixsanex.mobile.route

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log
import com.ixsanex.mobile.route.android.FlutterIntentBuilder
import com.ixsanex.mobile.route.android.IFlutterContainer
import com.ixsanex.mobile.route.android.RouteFlutterActivity
import com.ixsanex.mobile.route.bean.PageResult
import com.ixsanex.mobile.route.bean.PageRoute
import com.ixsanex.mobile.route.plugin.common.ClearTaskBean
import com.ixsanex.mobile.route.plugin.common.RouteActivityLifeCycle
import com.google.gson.Gson
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class RoutePlugin : FlutterPlugin, MethodCallHandler {
    companion object {

        const val tag = "RoutePlugin"

        /**
         * Set in onAttachedToEngine; openFlutterContainer force-unwraps it both to build the
         * intent and as the fallback start context.
         */
        var context: Context? = null

        /**
         * Defaults to RouteFlutterActivity until init replaces it; used to build every container
         * intent and as the class name queued for flag 2.
         */
        private var flutterActivityClass: Class<out RouteFlutterActivity> = RouteFlutterActivity::class.java

        @JvmStatic
        fun init(context: Context, flutterActivityClass: Class<out RouteFlutterActivity> = RouteFlutterActivity::class.java) {
            RoutePlugin.flutterActivityClass = flutterActivityClass

            // If the application context is not an Application, the lifecycle callbacks are
            // skipped without error.
            val application = context.applicationContext as? Application
            application?.registerActivityLifecycleCallbacks(RouteActivityLifeCycle.instance)

            // Reports foreground (0) / background (1) changes to the Dart side on the main thread
            RouteActivityLifeCycle.instance.addObserver { _, o ->
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    // Before any plugin attaches, plugin is null and the event is dropped; an
                    // observer value of true sends 1, anything else, null included, sends 0.
                    plugin?.channel?.invokeMethod("appState", if (o == true) 1 else 0)
                }
            }

            val loader = FlutterInjector.instance().flutterLoader()
            // This reads the top-level getter over the cache, so an engine the host already cached
            // under ENGINE_ID is reused; the local val below shadows it only inside the block.
            if (flutterEngine == null) {
                val flutterEngine = FlutterEngine(context)
                // The initial route has to be set before the Dart entrypoint runs, or Dart starts
                // without it.
                flutterEngine.navigationChannel.setInitialRoute(defaultInitialRoute)
                flutterEngine.dartExecutor.executeDartEntrypoint(
                        DartExecutor.DartEntrypoint(loader.findAppBundlePath(), defaultDartEntrypointFunctionName)
                )
                FlutterEngineCache.getInstance()
                        .put(ENGINE_ID, flutterEngine)
            }
        }
    }

    /**
     * Assigned in onAttachedToEngine; the companion only reaches it through plugin, which is set
     * after it.
     */
    lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "route_plugin")
        context = flutterPluginBinding.applicationContext
        channel.setMethodCallHandler(this)
        // The most recently attached instance replaces any earlier one.
        plugin = this
    }


    override fun onMethodCall(call: MethodCall, result: Result) {
        RoutePluginLog.i(tag, "onMethodCall => method = ${call.method} \n arguments = ${call.arguments}")
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${android.os.Build.VERSION.RELEASE}")
            "openFlutterContainer" -> openFlutterContainer(call, result)
            "popRoute" -> onPopRoute(call, result)
            else -> result.notImplemented()
        }
    }

    private fun openFlutterContainer(call: MethodCall, result: Result) {
        val routeName = call.argument<String>("routeName")
        val uniqueId = call.argument<String>("uniqueId")
        val arguments = call.argument<Any?>("arguments")
        // routeName and uniqueId may be null, while a missing flag or orientation becomes 0.
        val flag = call.argument<Int?>("flag") ?: 0
        val orientation = call.argument<Int?>("orientation") ?: 0
        val route = PageRoute(routeName, arguments, uniqueId, flag, orientation)


        // Preferring the top activity keeps the new screen in the current task; the application
        // context fallback needs FLAG_ACTIVITY_NEW_TASK below.
        val ctx = RouteActivityLifeCycle.instance.topActivity ?: Companion.context!!
        RoutePluginLog.i(tag, "openFlutterContainer => context: $ctx ===> routeName: ${route.routeName}")
        val intent = FlutterIntentBuilder(flutterActivityClass)
                .route(route.routeName)
                .replyId(route.uniqueId)
                .arguments(route.arguments)
                .flag(route.flag)
                .orientation(route.orientation)
                .build(Companion.context!!)
        // Flag 1 brings an existing container instance forward and drops the activities above it;
        // with no top activity it falls through to the ctx path with these flags still set.
        if (route.flag == 1) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

            if (RouteActivityLifeCycle.instance.topActivity != null) {
                RouteActivityLifeCycle.instance.topActivity!!.startActivity(intent)
                result.success(true)
                return
            }
        } else if (route.flag == 2) {
            // Flag 2 leaves exactly one pending ClearTaskBean, carrying the container class name,
            // in the tracker's queue.
            RouteActivityLifeCycle.instance.clearTaskQueue.clear()
            RouteActivityLifeCycle.instance.clearTaskQueue.put(ClearTaskBean(flutterActivityClass.name))
        }


        // Android refuses to start an activity from a non-activity context unless
        // FLAG_ACTIVITY_NEW_TASK is set.
        if (ctx !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // These Log calls go straight to Logcat rather than through RoutePluginLog.
            Log.i(tag, "openFlutterContainer => flag:FLAG_ACTIVITY_NEW_TASK")
        }
        ctx.startActivity(intent)
        Log.i(tag, "openFlutterContainer => startActivity")
        result.success(true)
    }

    private fun onPopRoute(call: MethodCall, result: Result) {
        // call.arguments is expected to be a JSON string matching PageResult, the form the
        // top-level popRoute produces.
        val pageResult = Gson().fromJson(call.arguments.toString(), PageResult::class.java)
        val activity = RouteActivityLifeCycle.instance.getActivityByUniqueId(pageResult.uniqueId)
        // When no activity matches, the call only reports success. An activity with no caller is
        // finished before it receives the result. An IFlutterContainer that was started for a
        // result only gets handleResult here, and any other activity is finished. Every branch
        // replies true.
        when {
            activity == null -> {}
            activity.callingActivity == null -> {
                activity.finish()
                (activity as? IFlutterContainer)?.handleResult(pageResult)
                result.success(true)
                return
            }
            activity is IFlutterContainer -> activity.handleResult(pageResult)
            else -> activity.finish()
        }
        result.success(true)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared; the static plugin and context stay set.
        channel.setMethodCallHandler(null)
    }
}
