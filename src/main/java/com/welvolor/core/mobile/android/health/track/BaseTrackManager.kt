/*
 * Base of the track managers. It moves between stop, start and pause, and drives periodic uploads
 * on a single-thread scheduled executor. start registers the location listener and schedules
 * upload to run every mPeriod seconds after a first delay of mDelayInit seconds, while forceUpload
 * queues one extra upload on the same thread. stop and pause both unregister the listener and kill
 * and replace the executor, and stop also discards the accumulated upload data.
 */
package com.welvolor.core.mobile.android.health.track

import com.welvolor.core.mobile.android.health.config.HealthConfig
import com.welvolor.core.mobile.android.health.model.ActivityDataReponse
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

abstract class BaseTrackManager(locationCenter: LocationCenter, delayInit: Long = 60, period: Long = 60) {

    companion object {
        const val STATUS_STOP: Int = 0
        const val STATUS_START: Int = 1
        const val STATUS_PAUSE: Int = 2
    }

    protected var mLocationCenter: LocationCenter = locationCenter
    protected var mDelayInit: Long = delayInit
    protected var mPeriod: Long = period
    val tag: String = "TrackManager"

    var whichActivity: Int = -1

    protected var uploadData: UploadData = UploadData()
    protected var state: Int = STATUS_STOP
    protected var mExecutorService: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    protected abstract fun upload(callback: UploadDataCallback?)

    abstract fun notifyDataChanged(uploadData: ActivityDataReponse?, speed: Double?, distance: Double?)

    abstract fun notifyStatusChanged(status: UploadStatus?)

    abstract fun notifyStatusChangeTime(time: Long?, status: String?)

    abstract fun registerLocationListener()

    abstract fun unregisterLocationListener()

    fun forceUpload(callback: UploadDataCallback?) {
        // Uploads are refused outside the started state, so the caller gets onFailure at once
        // instead of waiting.
        if (isStop() || isPause()) {
            callback?.onFailure()
            return
        }
        HealthConfig.logE(tag, "upload by force upload")
        mExecutorService.execute {
            upload(callback)
        }
    }

    open fun start() {
        state = STATUS_START
        uploadData.startTime = System.currentTimeMillis()
        registerLocationListener()
        // Both delay and period are in seconds; with the defaults the first upload runs 60 s after
        // start and then every 60 s.
        mExecutorService.scheduleAtFixedRate({
            HealthConfig.logE(tag, "upload by scheduled")
            upload(null)
        }, mDelayInit, mPeriod, TimeUnit.SECONDS)
    }

    fun isStart(): Boolean = state == STATUS_START
    fun isStop(): Boolean = state == STATUS_STOP
    fun isPause(): Boolean = state == STATUS_PAUSE

    open fun stop() {
        state = STATUS_STOP
        unregisterLocationListener()
        uploadData = UploadData()
        mExecutorService.shutdownNow()
        // A shut-down executor rejects new tasks, so a fresh one is needed for the next start or
        // forceUpload.
        mExecutorService = Executors.newSingleThreadScheduledExecutor()
    }

    open fun pause() {
        state = STATUS_PAUSE
        uploadData.newLine()
        unregisterLocationListener()
        mExecutorService.shutdownNow()
        mExecutorService = Executors.newSingleThreadScheduledExecutor()
    }

}
