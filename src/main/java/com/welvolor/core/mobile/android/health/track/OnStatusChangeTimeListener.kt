/*
 * Receives the time and status passed to TrackChangeTimeManager.notifyStatusChangeTime.
 */
package com.welvolor.core.mobile.android.health.track

interface OnStatusChangeTimeListener {
    fun onStatusChangeTime(time: Long?, status: String?)
}
