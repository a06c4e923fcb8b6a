/*
 * Keeps a list of location listeners and passes each reported location, with its source label, to
 * all of them in registration order.
 */
package com.welvolor.core.mobile.android.health.track

import android.location.Location
import java.util.ArrayList

abstract class LocationCenter {
    private val listeners = mutableListOf<LocationChangedListener>()

    /**
     * 添加位置变化的监听设置
     */
    fun addListener(listener: LocationChangedListener) {
        listeners.add(listener)
    }

    /**
     * 移除位置变化的监听设置
     */
    fun removeListener(listener: LocationChangedListener) {
        listeners.remove(listener)
    }

    /**
     * 通知位置已经发生变化
     */
    fun updateLocation(location: Location, source: String = "GPS") {
        // Iterating a copy lets a listener add or remove listeners inside its callback without
        // breaking the loop.
        val listeners = ArrayList(listeners)
        for (listener in listeners) {
            listener.onLocationChanged(location, source)
        }
    }

    fun clear() {
        listeners.clear()
    }
}
