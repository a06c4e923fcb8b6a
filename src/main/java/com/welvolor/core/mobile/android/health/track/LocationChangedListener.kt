/*
 * Receives each location that LocationCenter.updateLocation sends, with its source label.
 */
package com.welvolor.core.mobile.android.health.track

import android.location.Location

/**
 * 位置变化监听接口
 */
interface LocationChangedListener {
    fun onLocationChanged(location: Location, source: String)
}
