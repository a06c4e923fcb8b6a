/*
 * Hosts a Flutter page inside a fragment on the cached engine "flutter_default_engine", with a
 * RouteFlutterActivityDelegate holding its route. The FlutterView is found in the view tree on the
 * first resume. It is detached on pause or hide and reattached on resume or show. The route is
 * pushed on resume and when the fragment becomes visible, and popped when the view is destroyed.
 * Save and restore pass the Bundle through to the delegate.
 */
package com.ixsanex.mobile.route.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.ixsanex.mobile.route.RoutePluginLog
import com.ixsanex.mobile.route.plugin.EvydPlatformPlugin
import com.ixsanex.mobile.route.plugin.common.RouteActivityLifeCycle
import io.flutter.embedding.android.FlutterFragment
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.platform.PlatformPlugin

open class RouteFlutterFragment : FlutterFragment() {

    var TAG = "RouteFlutterFragment"

    private lateinit var plugin: RouteFlutterActivityDelegate
    override fun onAttach(context: Context) {
        // Before the superclass attaches this fragment to the cached engine, the engine's platform
        // views are detached from any earlier host.
        val flutterEngine =
            FlutterEngineCache.getInstance().get("flutter_default_engine")
        flutterEngine?.platformViewsController?.detach()
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Built before super.onCreate from the fragment's arguments; plugin is lateinit, so every
        // later callback relies on this order.
        plugin = RouteFlutterActivityDelegate(this)
        super.onCreate(savedInstanceState)
    }


    private var flutterView: FlutterView? = null
    /**
     * Depth-first search under view; flutterView stays null when no FlutterView exists.
     */
    private fun findFlutterView(view: View) {
        if (view is ViewGroup) {
            val length = view.childCount
            for (i in 0 until length) {
                val child = view.getChildAt(i);
                if (child is FlutterView) {
                    flutterView = child
                    break
                } else {
                    findFlutterView(child)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        plugin.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let {
            plugin.onRestoreInstanceState(savedInstanceState)
        }
    }

    private var _isHidden = false

    override fun onPause() {
        super.onPause()
        RoutePluginLog.d(TAG, "onPause  flutterEngine = ${flutterEngine}")
        // A hidden fragment was already detached in onHiddenChanged, so only a shown one is
        // detached here.
        if (!isHidden) {
            flutterView?.detachFromFlutterEngine()
        }
    }


    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        _isHidden = hidden
        RoutePluginLog.d(
            TAG,
            "onHiddenChanged  hidden= $hidden isVisible = $isVisible flutterEngine = $flutterEngine ${plugin.getRouteName()}"
        )
        if (hidden) {
            flutterView?.detachFromFlutterEngine()
        } else {
            // When shown again, the route is pushed (a no-op if already pushed), the view is
            // reattached and the engine is told it is resumed; the !! throws if no engine is
            // attached.
            plugin.pushFlutterRoute()
            flutterView?.attachToFlutterEngine(flutterEngine!!)
            flutterEngine?.lifecycleChannel?.appIsResumed()
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        RoutePluginLog.d(
            TAG,
            "onResume  flutterEngine = ${flutterEngine}  ${plugin.getRouteName()} = $isVisible , isTop = ${RouteActivityLifeCycle.instance.topActivity == activity}"
        )
        // The lookup runs only while flutterView is null; later resumes reuse the stored view.
        if (flutterView == null) {
            val rootView = view!!
            if (rootView is FlutterView) flutterView = rootView else findFlutterView(rootView)
        }
        super.onResume()
        // While hidden, no route is pushed and the view stays detached.
        if (!_isHidden) {
            plugin.onResume()
            // Reattached on every resume while shown because onPause detaches it.
            flutterView?.attachToFlutterEngine(flutterEngine!!)
        }
        flutterEngine?.lifecycleChannel?.appIsResumed()
    }

    override fun onDetach() {
        RoutePluginLog.d(TAG, "onDetach  flutterEngine = ${flutterEngine}")
        // Read before super.onDetach, after which the fragment may no longer expose its engine.
        val engine = flutterEngine
        super.onDetach()
        if (RouteActivityLifeCycle.instance.isFlutterTop()) {
            engine?.lifecycleChannel?.appIsResumed()
        }
    }

    override fun onStop() {
        super.onStop()
        // Sent after super.onStop, so when RouteActivityLifeCycle reports a Flutter page on top,
        // the engine's last lifecycle signal from here is resumed.
        if (RouteActivityLifeCycle.instance.isFlutterTop()) {
            flutterEngine?.lifecycleChannel?.appIsResumed()
        }
        RoutePluginLog.d(TAG, "onStop flutterEngine = ${flutterEngine}")
    }

    override fun onDestroyView() {
        RoutePluginLog.d(TAG, "onDestroyView  flutterEngine = ${flutterEngine}")
        // Popped before the superclass tears down the view.
        plugin.popRoute()
        super.onDestroyView()
    }

    /**
     * Left empty, so calls to this method do nothing in this fragment.
     */
    override fun detachFromFlutterEngine() {

    }

    override fun providePlatformPlugin(
        activity: Activity?,
        flutterEngine: FlutterEngine
    ): PlatformPlugin? {
        // Without an activity, no platform plugin is provided.
        if (activity != null) {
            return EvydPlatformPlugin(activity, flutterEngine.platformChannel, this@RouteFlutterFragment)
        }
        return null
    }
}
