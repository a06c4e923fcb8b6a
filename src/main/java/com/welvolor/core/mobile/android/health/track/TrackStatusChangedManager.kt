/*
 * Keeps a list of status listeners and passes each status change to all of them.
 * notifyStatusChanged walks a copy of the list, so a listener may register or unregister during
 * its callback without breaking the loop. stop runs the parent's stop first and only then clears
 * every listener, so a status sent from within the parent's stop still reaches them. After that,
 * listeners must register again.
 */
package com.welvolor.core.mobile.android.health.track

import com.welvolor.core.mobile.android.health.config.HealthConfig
import java.util.ArrayList

/**
 * 基本状态管理类
 */
abstract class TrackStatusChangedManager(
    locationCenter: LocationCenter,
    delayInit: Long,
    period: Long
) :BaseTrackManager(locationCenter, delayInit, period) {

    /**
     * Plain unsynchronized list; registering the same listener twice makes it receive each status
     * twice.
     */
    private val statusChangedListeners: MutableList<OnStatusChangedListener> = ArrayList()

    /**
     * 注册状态改变侦听器
     */
    fun registerStatusChangedListener(listener: OnStatusChangedListener) {
        statusChangedListeners.add(listener)
    }

    /**
     * 注销状态改变侦听器
     */
    fun unRegisterStatusChangedListener(listener: OnStatusChangedListener) {
        // Removes only the first matching entry.
        statusChangedListeners.remove(listener)
    }

    override fun stop() {
        super.stop()
        statusChangedListeners.clear()
    }

    override fun notifyStatusChanged(status: UploadStatus?) {
        HealthConfig.logE(tag, "notifyStatusChanged : $status")
        val array = ArrayList<OnStatusChangedListener>()
        array.addAll(statusChangedListeners)
        for (lis in array) {
            lis.onStatusChanged(status)
        }
    }

}
