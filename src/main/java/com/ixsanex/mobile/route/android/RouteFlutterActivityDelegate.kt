/*
 * Tracks one native page's route for a Flutter host. The route is built from an activity's intent
 * extras or a fragment's arguments, under the keys "_routeName", "_arguments", "_extra_reply_id",
 * "_flag" and "_orientation". It is rebuilt on save and restore and on new intents.
 * pushFlutterRoute sends it to the Flutter side through openFlutterRoute once per route, guarded
 * by pushedRoute, and a notImplemented reply clears that guard and retries. popRoute reports the
 * route back when the host goes away, and hosts are held only through weak references.
 */
package com.ixsanex.mobile.route.android

import android.content.Intent
import android.os.Bundle
import com.ixsanex.mobile.route.RoutePluginLog
import com.ixsanex.mobile.route.bean.PageResult
import com.ixsanex.mobile.route.bean.PageRoute
import com.ixsanex.mobile.route.openFlutterRoute
import com.ixsanex.mobile.route.popRoute
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.FlutterFragment
import io.flutter.plugin.common.MethodChannel
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.UUID

class RouteFlutterActivityDelegate {
    /**
     * Used as the id whenever the route has none; it is generated once, so it stays fixed for this
     * delegate's lifetime.
     */
    private val defaultUniqueId: String = generateUniqueId()
    private var activityRef: WeakReference<FlutterActivity>? = null
    private var route: PageRoute? = null
    private var fragment: WeakReference<FlutterFragment>? = null
    /**
     * Limit on notImplemented re-pushes; with the check rePushTimes > maxTimes, a retry happens
     * while the count is 0, 1, 2 or 3, so four retries in all.
     */
    val maxTimes = 3

    companion object {
        const val RESULT_DATA = "data"

        @JvmStatic
        fun generateUniqueId(): String {
            val uuid = UUID.randomUUID().toString()
            return uuid.replace("_", "")
        }
    }

    constructor(activity: FlutterActivity) {
        // Must be set before the route is built, because getIntent reads the activity through this
        // reference and would return null otherwise.
        activityRef = WeakReference(activity)
        route = PageRoute(
            getIntent()?.getStringExtra("_routeName"),
            getIntent()?.getSerializableExtra("_arguments"),
            getIntent()?.getStringExtra("_extra_reply_id"),
            getIntent()?.getIntExtra("_flag", 0) ?: 0,
            getIntent()?.getIntExtra("_orientation", 0) ?: 0
        )
        clearTop()
    }

    constructor(fragment: FlutterFragment) {
        this.fragment = WeakReference(fragment)
        // A fragment-hosted delegate has no intent, so the same keys are read from the fragment's
        // arguments Bundle; missing ints default to 0.
        route = PageRoute(
            fragment.arguments?.getString("_routeName"),
            fragment.arguments?.getSerializable("_arguments"),
            fragment.arguments?.getString("_extra_reply_id"),
            fragment.arguments?.getInt("_flag", 0) ?: 0,
            fragment.arguments?.getInt("_orientation", 0) ?: 0
        )
    }


    fun getUniqueId(): String {
        // The route's id wins; with no route or no id, the fixed random id is returned, so this
        // never returns null.
        return route?.uniqueId ?: defaultUniqueId
    }

    fun getRouteName(): String? {
        return route?.routeName
    }

    fun getArguments(): Any? {
        return route?.arguments
    }

    fun getFlag(): Int {
        return route?.flag ?: 0
    }

    fun getOrientation(): Int {
        return route?.orientation ?: 0
    }

    fun getIntent(): Intent? {
        // Null for a fragment-hosted delegate, or once the activity has been collected.
        return activityRef?.get()?.intent
    }

    /**
     * True once the current route was sent; cleared when a new route arrives or a retry is due.
     */
    var pushedRoute = false
    var rePushTimes = 0

    /**
     * Values in the saved bundle win, and each missing string or argument falls back to the
     * current route. Flag falls back to 0, and orientation comes from the intent, not the bundle;
     * a fragment has no intent and keeps the orientation of its arguments.
     */
    fun onRestoreInstanceState(savedInstanceState: Bundle) {
        route = PageRoute(
            savedInstanceState.getString("_routeName")
                ?: getRouteName(),
            savedInstanceState.getSerializable("_arguments")
                ?: getArguments(),
            savedInstanceState.getString("_extra_reply_id")
                ?: getUniqueId(),
            savedInstanceState.getInt("_flag", 0),
            getIntent()?.getIntExtra("_orientation", 0) ?: getOrientation(),
        )

    }

    fun onSaveInstanceState(outState: Bundle) {
        if (getUniqueId() != null) {
            outState.putString("_extra_reply_id", getUniqueId())
        }
        if (getArguments() != null) {
            val arguments = getArguments()
            // The as? cast stores null when the arguments are not Serializable, so restore then
            // falls back to the in-memory arguments.
            outState.putSerializable(
                "_arguments", arguments as? Serializable
            )
        }
        if (getRouteName() != null) {
            outState.putString("_routeName", getRouteName())
        }
        outState.putInt("_flag", getFlag())
        outState.putInt("_orientation", getOrientation())
    }

    fun onCreate(intent: Intent?) {
        onNewInstance(intent)
    }

    fun onNewInstance(intent: Intent?) {
        if (intent == null) {
            return
        }
        // Intents without a reply id are ignored, so the current route and its pushed state stay
        // unchanged.
        val uniqueID = intent.hasExtra("_extra_reply_id")
        if (!uniqueID) {
            return
        }
        // Cleared so the next onResume pushes the newly received route.
        pushedRoute = false
        route = PageRoute(
            intent.getStringExtra("_routeName"),
            intent.getSerializableExtra("_arguments"),
            intent.getStringExtra("_extra_reply_id"),
            intent.getIntExtra("_flag", 0),
            intent.getIntExtra("_orientation", 0),
        )
        clearTop()
    }

    private fun clearTop() {
        route?.flag
    }

    fun onResume() {
        pushFlutterRoute()
    }

    fun popRoute() {
        // Reports this page's route name, arguments and id to the package-level popRoute, with
        // null in the last slot.
        popRoute(PageResult(getRouteName(), getArguments(), getUniqueId(), null))
    }


    fun pushFlutterRoute() {
        // Makes repeated onResume calls push the current route only once.
        if (pushedRoute) {
            return
        }
        pushedRoute = true

        // A fresh PageRoute is built from the getters, so a route without an id is sent with
        // defaultUniqueId.
        openFlutterRoute(route = PageRoute(
            getRouteName(),
            getArguments(),
            getUniqueId(),
            getFlag(),
            getOrientation()
        ),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    RoutePluginLog.i("RouteFlutterActivityDelegate", "success = $result")
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    RoutePluginLog.i(
                        "RouteFlutterActivityDelegate",
                        "error = $errorCode, $errorMessage, $errorDetails"
                    )
                }

                override fun notImplemented() {
                    // Nothing in this class resets rePushTimes, so the retry limit spans every
                    // push this delegate makes.
                    if (rePushTimes > maxTimes) {
                        RoutePluginLog.i(
                            "RouteFlutterActivityDelegate", "notImplemented rePushTimes =  ${
                                rePushTimes
                            }"
                        )
                        return
                    }

                    rePushTimes += 1
                    // The guard is cleared first, otherwise the recursive call would return at
                    // once.
                    pushedRoute = false
                    pushFlutterRoute()
                    RoutePluginLog.i("RouteFlutterActivityDelegate", "notImplemented")
                }

            })
    }

    /**
     * Same value as getUniqueId under another spelling.
     */
    fun getUniqueID(): String {
        return getUniqueId()
    }
}
