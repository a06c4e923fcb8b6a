/*
 * Receives the activity data, speed and distance passed to
 * TrackDataChangedManager.notifyDataChanged.
 */
package com.welvolor.core.mobile.android.health.track

import com.welvolor.core.mobile.android.health.model.ActivityDataReponse

/**
 * 数据变化监听接口
 */
interface OnDataChangedListener {
    fun onDataChanged(data: ActivityDataReponse?, speed: Double?, distance: Double?)
}
