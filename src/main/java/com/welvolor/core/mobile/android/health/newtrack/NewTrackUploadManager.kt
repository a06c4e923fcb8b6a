/*
 * Runs one tracked activity session: it starts, pauses and stops location tracking alongside the
 * base health-data tracker, and uploads the distance, locations and health samples collected so
 * far. upload builds a request body from uploadData, then reads health data and posts it on a
 * background coroutine. handleUploadResult turns the server code and activity status into
 * callbacks, status notifications and lifecycle calls. Status changes pass through the
 * notifyStatusChanged override, which calls pause, stop or start, so a server reply can end or
 * resume tracking. The retry counter time is shared by handleUploadResult and retry.
 */
package com.welvolor.core.mobile.android.health.newtrack

import com.welvolor.core.mobile.android.health.model.ActivityDataReponse
import com.welvolor.core.mobile.android.health.model.ActivityTrackStatus
import com.welvolor.core.mobile.android.health.net.HealthProvider
import com.welvolor.core.mobile.android.health.track.TrackErrorCode
import com.welvolor.core.mobile.android.health.track.TrackHealthData
import com.welvolor.core.mobile.android.health.track.TrackLocationCenter
import com.welvolor.core.mobile.android.health.track.UploadDataCallback
import com.welvolor.core.mobile.android.health.track.UploadStatus
import com.welvolor.log.EvydLog
import com.welvolor.log.ExceptionUtils
import com.google.gson.Gson

import egnc.moh.base.model.BaseBean

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * @describe 管理活动的开始结束，上传活动数据，同时管理定位服务与健康数据的服务
 */
open class NewTrackUploadManager private constructor(
    val trackLocationCenter: TrackLocationCenter = TrackLocationCenter(),
    delayInit: Long = 60L,
    period: Long = 60L
) : TrackHealthData(trackLocationCenter, delayInit, period) {

    companion object {
        /**
         * retry checks the counter before it increments it, so counts 0, 1 and 2 each allow one
         * more upload and a count of 3 fails. That gives at most three retries.
         */
        private const val maxRetryTimes = 3

        @get:JvmName("instance")
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { NewTrackUploadManager() }
        @JvmStatic fun getInstance() = instance
    }

    /**
     * Number of retries used since the last reset; retry increments it, and the token, abort,
     * not-exist and success results set it back to zero.
     */
    private var time = 0

    fun setActivityInfo(name: String, id: String) {
        EvydLog.e2File(tag, "setActivityInfo name = $name, id = $id")
        trackLocationCenter.setActivityInfo(name, id)
    }

    fun updateLatestDeviceUploadTs(latestDeviceUploadTs: Long) {
        EvydLog.e2File(tag, "updateLatestDeviceUploadTs = $latestDeviceUploadTs")
        // upload uses this value as the start of the next window; while it is zero, upload falls
        // back to uploadData.startTime.
        uploadData.lastDeviceReport = latestDeviceUploadTs
    }

    override fun start() {
        // This is set before the isStart guard, so even a repeated start makes upload add
        // routineType "routines".
        whichActivity = 1
        EvydLog.e2File(tag, "start")
        // Returning early keeps location updates from being started twice.
        if (isStart()) return
        super.start()
        EvydLog.e2File(tag, "start --> real start")
        trackLocationCenter.startLocation()
    }

    override fun pause() {
        EvydLog.e2File(tag, "pause")
        super.pause()
        trackLocationCenter.stopLocation()
    }

    override fun stop() {
        EvydLog.e2File(tag, "stop")
        super.stop()
        trackLocationCenter.stopLocation()
    }

    override fun upload(callback: UploadDataCallback?) {
        EvydLog.e2File(tag, " upload ---> ${uploadData.lastDeviceReport} - " +
                "isStop ${isStop()} isPause : ${isPause()}")
        // When tracking is stopped or paused, the callback fails at once and no request is sent.
        if (isStop() || isPause()) {
            callback?.onFailure()
            EvydLog.e2File(tag, " upload --by stop--> fail")
            return
        }
        val body = mutableMapOf<String, Any>()
        val nowTs = System.currentTimeMillis()
        // The window starts at the last device report the server confirmed. For example,
        // lastDeviceReport 1,000,000 and now 1,061,000 give an activeTime of 61 s.
        val startTs = if (uploadData.lastDeviceReport > 0) uploadData.lastDeviceReport else {
            EvydLog.e2File(tag, " upload ERROR params ---> ${uploadData.lastDeviceReport} == 0 ")
            uploadData.startTime
        }
        body["distance"] = uploadData.getDistanceToUpload()
        body["startTs"] = startTs
        body["endTs"] = nowTs
        if (whichActivity == 1) body["routineType"] = "routines"
        val activeTime = TimeUnit.MILLISECONDS.toSeconds(nowTs - startTs)
        // A window of 0 to 2 whole seconds sleeps 2 s on the caller's thread and calls upload
        // again, which takes a fresh now. For example, 1.5 s truncates to 1, and after the sleep
        // 3.5 s becomes 3 and the upload proceeds. A negative difference falls outside the range
        // and also proceeds.
        if (activeTime in 0..2) {
            try {
                Thread.sleep(2000)
                upload(callback)
            } catch (e: Exception) {
                EvydLog.e2File(tag, ExceptionUtils.convert(e))
            }
            return
        }
        body["activeTime"] = activeTime
        body["locationList"] = uploadData.getUploadLocation()
        // The health read and the network call run on a plain thread that launches an IO
        // coroutine, so upload returns before any result arrives.
        Thread {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    EvydLog.e2File(tag, "sample --> start-read")
                    // If the health read throws, the error is logged and the body is sent without
                    // those fields.
                    val readMap = readHealthData(startTs, nowTs)
                    body.putAll(readMap)
                } catch (e: Exception) {
                    EvydLog.e2File(tag, "sample --> start-read-timeout")
                }
                EvydLog.e2File(tag, "sample --> result: ${Gson().toJson(body)}")
                val bean = HealthProvider.getInstance().uploadByActivity(body)
                // Callbacks and status notifications fire on the IO coroutine, not on the thread
                // that called upload.
                handleUploadResult(bean, callback)
            }
        }.start()
    }

    /**
     * A null response counts as a failure. A reply that is not a success but reports ongoing
     * resets the distance cache, takes the server timestamp and retries up to maxRetryTimes before
     * it reports failure.
     */
    protected open fun handleUploadResult(result: BaseBean<ActivityDataReponse>?, callback: UploadDataCallback?) {
        EvydLog.e2File(tag, " response is ${Gson().toJson(result)}")
        if (result == null) {
            callback?.onFailure()
            return
        }
        when (result.code) {
            TrackErrorCode.ERROR_TOKEN_EXPIRED, TrackErrorCode.ERROR_TOKEN_NOT_EXIST -> {
                time = 0
                callback?.onFailure()
                // Token errors stop tracking without sending a status notification.
                stop()
            }
            TrackErrorCode.ERROR_ACTIVITY_AUTO_ABORT -> {
                time = 0
                callback?.onFailure()
                // The listeners hear of the abort before stop() clears them. stop() runs through
                // the notifyStatusChanged override, which maps abort to stop(), and again here.
                notifyStatusChanged(UploadStatus(ActivityTrackStatus.abort, true))
                stop()
            }
            TrackErrorCode.ERROR_ACTIVITY_NOT_EXIST -> {
                time = 0
                callback?.onFailure()
                // Unlike the auto-abort case, this one sends abort without the true flag; the
                // override calls stop, and stop is then called again here.
                notifyStatusChanged(UploadStatus(ActivityTrackStatus.abort))
                stop()
            }
            0 -> {
                val data = result.data
                if (data == null) {
                    callback?.onFailure()
                    EvydLog.e2File(tag, " net work response data is null")
                    return
                }
                if (data.success == true) {
                    time = 0
                    // Clearing the cache means the next upload sends only new distance; the server
                    // timestamp is used when present, otherwise the old one is kept.
                    uploadData.clearDistanceCache()
                    uploadData.lastDeviceReport = data.latestDeviceUploadTs ?: uploadData.lastDeviceReport
                    notifyDataChanged(data, uploadData.speed, uploadData.getDisplayDistance())
                    // Listeners receive the remaining duration, with pause as the status it leads
                    // to.
                    notifyStatusChangeTime(data.remainStatusChangedDurationTs, ActivityTrackStatus.pause)
                    callback?.onSuccess()
                } else {
                    if (data.status == ActivityTrackStatus.ongoing) {
                        uploadData.resetCacheDistance()
                        uploadData.lastDeviceReport = data.latestDeviceUploadTs ?: uploadData.lastDeviceReport
                        notifyStatusChangeTime(data.remainStatusChangedDurationTs, ActivityTrackStatus.pause)
                        // Once three retries are used, retry returns false and the failure is
                        // reported here.
                        if (!retry(callback)) {
                            callback?.onFailure()
                        }
                    } else if (data.status == ActivityTrackStatus.pause) {
                        uploadData.lastDeviceReport = data.latestDeviceUploadTs ?: uploadData.lastDeviceReport
                        uploadData.resetCacheDistance()
                        // An endType of 2 sets the flag; the override then pauses tracking.
                        notifyStatusChanged(UploadStatus(data.status, data.endType == 2L))
                        callback?.onFailure()
                    } else {
                        // The override stops tracking for abort, end and complete, and does
                        // nothing for statuses it does not list.
                        notifyStatusChanged(UploadStatus(data.status, data.endType == 2L))
                        callback?.onFailure()
                    }
                }
            }
            else -> {
                callback?.onFailure()
            }
        }
    }

    private fun retry(callback: UploadDataCallback?): Boolean {
        if (time >= maxRetryTimes) {
            return false
        }
        // The count is raised before the nested upload, so that upload's result handling sees the
        // new value.
        time++
        upload(callback)
        return true
    }

    override fun notifyStatusChanged(status: UploadStatus?) {
        // Listeners hear the status before any lifecycle call; ongoing starts tracking only when
        // it is not already started.
        super.notifyStatusChanged(status)
        when(status?.status){
            ActivityTrackStatus.pause -> {
                pause()
            }
            ActivityTrackStatus.abort, ActivityTrackStatus.end, ActivityTrackStatus.complete -> {
                stop()
            }
            ActivityTrackStatus.ongoing -> {
                if (isStart()) {
                    return
                }
                start()
            }
            else -> {

            }
        }
    }



}
