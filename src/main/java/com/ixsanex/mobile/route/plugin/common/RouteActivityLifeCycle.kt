/*
 * Tracks every activity of the application through lifecycle callbacks. It keeps live entries in
 * creation order, the most recently alive one as top, and a started count that detects foreground
 * and background switches. Each switch flips a flag and is pushed to Observable observers as a
 * Boolean, while other starts, resumes and stops go to Flutter through sendActivityState. Create,
 * start and resume refresh or add entries; pause, stop and destroy update them, and destroy also
 * drops them.
 */
package com.ixsanex.mobile.route.plugin.common

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ixsanex.mobile.route.RoutePluginLog
import com.ixsanex.mobile.route.android.IFlutterContainer
import com.ixsanex.mobile.route.android.RouteFlutterActivity
import com.ixsanex.mobile.route.bean.ActivityLifeState
import com.ixsanex.mobile.route.bean.ActivityState
import com.ixsanex.mobile.route.sendActivityState
import io.flutter.embedding.android.FlutterFragment
import java.util.Observable
import java.util.concurrent.LinkedBlockingQueue
import kotlin.jvm.JvmStatic

class RouteActivityLifeCycle private constructor() : Observable(), Application.ActivityLifecycleCallbacks {

    /**
     * Entries hold weak references, so an activity may be collected while its entry stays until
     * destroy removes it.
     */
    private val activityList = arrayListOf<ActivityLifeState>()
    private var top: ActivityLifeState? = null
    var filter: ActivityFilter? = null
    private val tag: String = "RouteActivityLifeCycle"
    private var _isAppBackground = false
    /**
     * Started minus stopped activities; reaching 0 on a stop marks the app as backgrounded.
     */
    private var activitySize: Int = 0
    /**
     * Each queued bean is taken by handleClearTaskFlag, which every resume calls.
     */
    val clearTaskQueue = LinkedBlockingQueue<ClearTaskBean>()



    companion object {
        @JvmStatic
        val instance: RouteActivityLifeCycle by lazy { RouteActivityLifeCycle() }
    }

    val isAppBackground: Boolean
        get() = this._isAppBackground
    val topActivity: Activity?
        get() = this.top?.activity

    fun activitySize(): Int {
        return activityList.size
    }


    /**
     * Returns the first tracked IFlutterContainer with a matching unique id; null or empty ids
     * return null.
     */
    fun getActivityByUniqueId(uniqueId: String?): Activity? {
        RoutePluginLog.e(tag, "getActivityByUniqueId = ${uniqueId} ,${activityList.size}")
        if (uniqueId.isNullOrEmpty()) {
            return null
        }

        for (it in activityList) {
            RoutePluginLog.e(tag, "getActivityByUniqueId =  ,${it.weak?.get()} ")
            val ac = it.activity

            if (ac is IFlutterContainer) {
                if (ac.getUniqueID() == uniqueId) {
                    return ac
                }
            }
        }
        return null
    }

    /**
     * Refreshes the existing entry or appends a new one, and either way makes it top. The return
     * inside forEach exits the whole method.
     */
    private fun performAlive(activity: Activity, state: ActivityState) {
        RoutePluginLog.i(tag, " performAlive,  activity = ${activity}  state = ${state}")
        this.activityList.forEach {
            if (activity == it.activity) {
                it.updateState(state)
                this.top = it
                return
            }
        }
        this.top = ActivityLifeState(state, activity)
        this.activityList.add(this.top!!)
    }

    /**
     * Only the first matching entry changes, and break follows the removal, so the loop stops
     * right after changing the list. Top is left as it was.
     */
    private fun performDetach(activity: Activity, state: ActivityState) {
        RoutePluginLog.i(tag, " performDetach,  activity = ${activity}  state = ${state}")
        for (item in activityList) {
            if (activity != item.activity) {
                continue
            }
            item.updateState(state)
            if (state == ActivityState.OnDestory) {
                activityList.remove(item)
            }
            break
        }
    }


    private fun notifyFlutter(activity: Activity, isStart: Boolean) {
        val uniqueId = if (activity is IFlutterContainer) activity.getUniqueID() else null
        sendActivityState(isStart, uniqueId)
    }

    /**
     * True only in the foreground, when top is a RouteFlutterActivity or a FragmentActivity that
     * holds a FlutterFragment.
     */
    fun isFlutterTop(): Boolean {
        val ac = topActivity ?: return false
        if (_isAppBackground) {
            return false
        }

        if (ac is RouteFlutterActivity) {
            return true
        }

        if (ac is FragmentActivity) {
            val fmList: MutableList<Fragment> = ac.supportFragmentManager.fragments
            fmList.forEach {
                if (it is FlutterFragment) {
                    return true
                }
            }
        }

        return false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        performAlive(activity, ActivityState.OnCreate)
    }

    /**
     * Example: coming back from background, the count goes from 0 to 1 and the flag flips with an
     * observer notice instead of a Flutter message.
     */
    override fun onActivityStarted(activity: Activity) {
        activitySize++
        performAlive(activity, ActivityState.OnStart)
        RoutePluginLog.i(tag, "onActivityResumed activitySize  = $activitySize ")
        if (_isAppBackground) {
            notifyAppState()
        }else {
            notifyFlutter(activity, true)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        handleClearTaskFlag(activity)
        performAlive(activity, ActivityState.OnResume)
        if (_isAppBackground) {
            notifyAppState()
        }else {
            notifyFlutter(activity, true)
        }
    }

    /**
     * Walks the entries in creation order. The first live activity accepted by the filter starts
     * removal, and from there every entry except the resuming activity is finished and dropped.
     * Example: with entries A, B, C, D, B the first accepted and D resuming, only A and D remain.
     */
    fun handleClearTaskFlag(activity: Activity) {
        val bean = clearTaskQueue.poll() ?: return

        RoutePluginLog.i(tag, "handleClearTaskFlag bean != null")
        var startRemove = false
        // 遍历 存活 acList
        val iterator = activityList.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            val ac = item.activity
            val isEvyd = isEvydActivity(ac)
            RoutePluginLog.i(tag, "handleClearTaskFlag isEvyd = $isEvyd")
            if (ac != null && isEvyd) {
                if (!startRemove) {
                    startRemove = true
                    RoutePluginLog.i(tag, "handleClearTaskFlag startRemove = true")
                }
            }
            if (startRemove) {
                if (ac != activity) {
                    RoutePluginLog.i(tag, "handleClearTaskFlag ac?.finish()")
                    ac?.finish()
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Toggles the flag rather than setting it, so it must run only on a real transition; observers
     * get the new value.
     */
    private fun notifyAppState() {
        _isAppBackground = !_isAppBackground
        RoutePluginLog.i(tag, "notifyAppState Activity _isAppBackground  = ${_isAppBackground} ")
        setChanged()
        notifyObservers(this._isAppBackground)
    }

    override fun onActivityPaused(activity: Activity) {
        performDetach(activity, ActivityState.OnPause)
    }

    override fun onActivityStopped(activity: Activity) {
        performDetach(activity, ActivityState.OnStop)
        activitySize--
        RoutePluginLog.i(tag, "onActivityStopped activitySize  = $activitySize ")
        // Only the last stop while in the foreground flips the app to background; any other stop
        // goes to Flutter as inactive.
        if (!_isAppBackground && activitySize == 0) {
            notifyAppState()
        }else {
            notifyFlutter(activity, false)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    /**
     * With no filter set, any non-null activity counts as matching.
     */
    private fun isEvydActivity(activity: Activity?): Boolean {
        if (activity == null) {
            return false
        }
        return filter?.isEvydActivity(activity) ?: true
    }

    override fun onActivityDestroyed(activity: Activity) {
        performDetach(activity, ActivityState.OnDestory)
    }
}
