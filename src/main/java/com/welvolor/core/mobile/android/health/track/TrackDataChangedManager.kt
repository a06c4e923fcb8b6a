/*
 * Adds a list of data-changed listeners on top of TrackChangeTimeManager and sends each
 * notifyDataChanged call, with its speed and distance, to them in registration order.
 */
package com.welvolor.core.mobile.android.health.track

import com.welvolor.core.mobile.android.health.config.HealthConfig
import com.welvolor.core.mobile.android.health.model.ActivityDataReponse
import com.google.gson.Gson
import java.util.ArrayList

abstract class TrackDataChangedManager(locationCenter: LocationCenter, delayInit: Long, period: Long) : TrackChangeTimeManager(locationCenter, delayInit, period) {

    private val dataChangedListeners = mutableListOf<OnDataChangedListener>()

    fun registerDataChangedListener(listener: OnDataChangedListener) {
        dataChangedListeners.add(listener)
    }

    fun unRegisterDataChangedListener(listener: OnDataChangedListener) {
        dataChangedListeners.remove(listener)
    }

    override fun stop() {
        super.stop()
        // Clearing comes after super.stop, so one stop call empties both the time listeners and
        // these.
        dataChangedListeners.clear()
    }

    override fun notifyDataChanged(uploadData: ActivityDataReponse?, speed: Double?, distance: Double?) {
        // The payload is serialized to JSON with a new Gson on every call, only for this log line.
        HealthConfig.logE(tag, "notifyDataChanged : ${Gson().toJson(uploadData)},speed:$speed,distance : $distance")
        val listeners = ArrayList(dataChangedListeners)
        for (listener in listeners) {
            listener.onDataChanged(uploadData, speed, distance)
        }
    }
}
