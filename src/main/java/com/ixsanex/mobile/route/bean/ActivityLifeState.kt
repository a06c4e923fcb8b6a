/*
 * Tracks one activity's latest lifecycle state through a weak reference and stamps the wall-clock
 * time whenever the state is set: create, start and resume update the alive time, while pause,
 * stop and destroy update the detach time.
 */
package com.ixsanex.mobile.route.bean

import android.app.Activity
import java.lang.ref.WeakReference

class ActivityLifeState constructor(state: ActivityState?, ac: Activity?) {
    var state: ActivityState? = null
    var weak: WeakReference<Activity>? = WeakReference<Activity>(ac)
    val activity: Activity?
        get() = this.weak?.get()
    var lastAliveTime: Long = 0L
    var lastDetachTime: Long = 0L

    init {
        this.state = state
        ensureState()
    }

    fun updateState(state: ActivityState) {
        this.state = state
        ensureState()
    }

    /**
     * A null state changes neither timestamp, so both stay 0 until a matching state arrives.
     */
    private fun ensureState() {
        val state = this.state ?: return
        when (state) {
            ActivityState.OnCreate, ActivityState.OnStart, ActivityState.OnResume -> {
                lastAliveTime = System.currentTimeMillis()
            }
            ActivityState.OnDestory, ActivityState.OnPause, ActivityState.OnStop -> {
                lastDetachTime = System.currentTimeMillis()
            }
        }
    }
}
