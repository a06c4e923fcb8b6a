/*
 * Adds a list of status-change-time listeners to the manager chain and delivers each
 * notifyStatusChangeTime call to them in registration order.
 */
package com.welvolor.core.mobile.android.health.track

import com.welvolor.core.mobile.android.health.config.HealthConfig
import java.util.ArrayList

abstract class TrackChangeTimeManager(locationCenter: LocationCenter, delayInit: Long, period: Long) : TrackStatusChangedManager(locationCenter, delayInit, period) {

    private val statusChangeTimeListeners = mutableListOf<OnStatusChangeTimeListener>()

    fun registerStatusChangeTimeListener(listener: OnStatusChangeTimeListener) {
        statusChangeTimeListeners.add(listener)
    }

    fun unRegisterStatusChangeTimeListener(listener: OnStatusChangeTimeListener) {
        statusChangeTimeListeners.remove(listener)
    }

    override fun stop() {
        super.stop()
        // Listeners are dropped only after the base stop has run, so after a stop they must be
        // registered again.
        statusChangeTimeListeners.clear()
    }

    override fun notifyStatusChangeTime(time: Long?, status: String?) {
        HealthConfig.logE(tag, "notifyStatusChangeTime : $time")
        // A copy is iterated so a callback may unregister itself during delivery.
        val listeners = ArrayList(statusChangeTimeListeners)
        for (listener in listeners) {
            listener.onStatusChangeTime(time, status)
        }
    }
}
