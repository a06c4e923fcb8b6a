/*
 * Runs the periodic upload of an activity's track through one shared instance, driving location
 * collection from TrackLocationCenter alongside the start, pause and stop states inherited from
 * TrackHealthData. Each upload call takes the distance gathered since the last report, the window
 * from the last device report to now, the newest location point and any health readings, posts
 * them through HealthProvider on a background coroutine, and passes the response to
 * handleUploadResult. That result decides whether the pending distance in UploadData is committed
 * or rolled back, whether the upload is retried up to maxRetryTimes, and, through
 * notifyStatusChanged, whether the task pauses, stops or restarts.
 */
package com.welvolor.core.mobile.android.health.track

import com.welvolor.core.mobile.android.health.config.HealthConfig
import com.welvolor.core.mobile.android.health.model.ActivityDataReponse
import com.welvolor.core.mobile.android.health.model.ActivityTrackStatus
import com.welvolor.core.mobile.android.health.net.HealthProvider
import com.google.gson.Gson
import egnc.moh.base.model.BaseBean
import egnc.moh.base.utils.ExceptionUtils
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 上传健康数据的入口,这个为单例方式
 */
open class TrackUploadManager private constructor(
    val trackLocationCenter: TrackLocationCenter = TrackLocationCenter(),
    delayInit: Long = 60,
    period: Long = 60,
) : TrackHealthData(trackLocationCenter, delayInit, period) {

    companion object {
        // 最大重试次数
        private const val maxRetryTimes = 3
        @get:JvmName("instance")
        val instance: TrackUploadManager by lazy {
            TrackUploadManager()
        }
        @JvmStatic fun getInstance() = instance
    }

    /**
     * Retries made since the last success or terminal error; retry gives up once it reaches
     * maxRetryTimes, and several result branches reset it to 0.
     */
    private var time: Int = 0

    fun setActivityInfo(name: String, id: String) {
        HealthConfig.logE(tag, "setActivityInfo name = $name, id = $id")
        trackLocationCenter.setActivityInfo(name, id)
    }

    fun updateLatestDeviceUploadTs(latestDeviceUploadTs: Long) {
        HealthConfig.logE(tag, "updateLatestDeviceUploadTs = $latestDeviceUploadTs")
        // The next upload uses this value as startTs.
        uploadData.lastDeviceReport = latestDeviceUploadTs
    }

    /**
     * 开始任务 同时 线程启动
     */
    override fun start() {
        whichActivity = 0
        HealthConfig.logE(tag, "start")
        if (isStart()) {
            return
        }
        super.start()
        HealthConfig.logE(tag, "start --> real start")
        // Reached only on a real start, so repeated start calls do not start location collection
        // twice.
        trackLocationCenter.startLocation()
    }

    /**
     * 暂停任务，同时停止定位
     */
    override fun pause() {
        HealthConfig.logE(tag, "pause")
        super.pause()
        trackLocationCenter.stopLocation()
    }

    /**
     * 停止任务
     * 1. 任务停止，线程也置为停止
     * 2. 停止位置采位，如果需再次开始，需重新调用start
     */
    override fun stop() {
        HealthConfig.logE(tag, "stop")
        super.stop()
        trackLocationCenter.stopLocation()
    }

    /**
     * 上传活动数据，每次上传都在一个新的线程中启动协程，读取健康数据后提交
     */
    override fun upload(callback: UploadDataCallback?) {
        HealthConfig.logE(
            tag,
            " upload ---> ${uploadData.lastDeviceReport} - isStop ${isStop()} isPause : ${isPause()}"
        )
        // A stopped or paused task reports failure at once and sends nothing.
        if (isStop() || isPause()) {
            callback?.onFailure()
            HealthConfig.logE(tag, " upload --by stop--> fail")
            return
        }
        val map = mutableMapOf<String, Any>()
        val endTime = System.currentTimeMillis()
        var start = uploadData.lastDeviceReport
        // With no device report time set (0 or negative), the window starts at the activity's
        // startTime.
        if (start <= 0) {
            HealthConfig.logE(tag, " upload ERROR params ---> ${uploadData.lastDeviceReport} == 0 ")
            start = uploadData.startTime
        }

        // Moves the accumulated distance into UploadData's in-flight cache, which success clears
        // and several failure paths roll back with resetCacheDistance.
        map["distance"] = uploadData.getDistanceToUpload()
        map["startTs"] = start
        map["endTs"] = endTime
        // Truncated to whole seconds: start 1000 and end 3500 give 2500 ms, which is 2 s and
        // triggers the wait below, while an end of 4000 gives 3 s and is sent.
        val activeTime: Long = TimeUnit.MILLISECONDS.toSeconds(endTime - start)
        // 间隔不足3秒时等待后重新上传
        if (activeTime in 0..2) {
            // Puts back the distance taken above, since the recursive call takes it again.
            uploadData.resetCacheDistance()
            try {
                // Blocks the calling thread for two seconds; if this throws, the exception is
                // logged and the upload is dropped without calling the callback.
                Thread.sleep(2 * 1000)
                upload(callback)
            } catch (e: Exception) {
                HealthConfig.logE(tag, ExceptionUtils.convert(e))
            }
            return
        }
        map["activeTime"] = activeTime
        map["locationList"] = uploadData.getUploadLocation()
        // The request runs in a coroutine on the IO dispatcher launched from a new thread, so
        // upload returns before the response and the callback fires from that coroutine.
        val th = Thread {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    HealthConfig.logE(tag, "sample --> start-read")
                    val data = readHealthData(start, endTime)
                    // Health readings go into the same map, so any key they share with the entries
                    // above replaces it.
                    map.putAll(data)
                } catch (e: Exception) {
                    // 读取健康数据失败不应该影响上传，所以我们这里忽略值就可以了
                    HealthConfig.logE(tag, "sample --> start-read-timeout")
                }
                HealthConfig.logE(tag, "sample --> result: ${Gson().toJson(map)}")
                val bean = HealthProvider.getInstance().uploadByActivity(map)
                handleUploadResult(bean, callback)
            }
        }
        th.start()
    }

    /**
     * 结果处理
     */
    protected open fun handleUploadResult(result: BaseBean<ActivityDataReponse>?, callback: UploadDataCallback?) {
        HealthConfig.logE(tag, " response is ${Gson().toJson(result)}")
        if (result == null) { // 请求失败
            callback?.onFailure()
            return
        }
        when (result.code) {
            // Token errors stop the task without any status notification.
            TrackErrorCode.ERROR_TOKEN_EXPIRED,
            TrackErrorCode.ERROR_TOKEN_NOT_EXIST -> {
                // token 错误，取消当前的任务，不再尝试提交数据
                time = 0
                callback?.onFailure()
                stop()
            }
            TrackErrorCode.ERROR_ACTIVITY_AUTO_ABORT,
            -> {
                // 活动已自动结束，将不再尝试提交数据
                time = 0
                callback?.onFailure()
                // The abort is flagged as an automatic end; notifyStatusChanged also stops the
                // task for abort.
                notifyStatusChanged(UploadStatus(ActivityTrackStatus.abort, true))
                stop()
            }
            TrackErrorCode.ERROR_ACTIVITY_NOT_EXIST -> {
                // 活动不存在同样需要停止当前的上传任务
                time = 0
                callback?.onFailure()
                notifyStatusChanged(UploadStatus(ActivityTrackStatus.abort))
                stop()
            }
            0 -> {  // 返回数据成功
                val data = result.data
                if (data == null) {   // 数据为空
                    callback?.onFailure()
                    HealthConfig.logE(tag, " net work response data is null")
                    return
                }
                // Only an explicit true counts as success: the pending distance is committed and
                // the server's latestDeviceUploadTs, when present, becomes the next startTs.
                if (data.success == true) {
                    time = 0
                    uploadData.clearDistanceCache()
                    uploadData.lastDeviceReport = data.latestDeviceUploadTs?.toLong() ?: uploadData.lastDeviceReport
                    notifyDataChanged(data, uploadData.speed, uploadData.getDisplayDistance())
                    notifyStatusChangeTime(data.remainStatusChangedDurationTs, ActivityTrackStatus.pause)
                    callback?.onSuccess()
                    return
                }
                // Still ongoing but not accepted, so the distance is rolled back and the upload
                // repeated; once three retries have been used, retry returns false and the
                // callback gets onFailure.
                if (data.status == ActivityTrackStatus.ongoing) {
                    uploadData.resetCacheDistance()
                    uploadData.lastDeviceReport = data.latestDeviceUploadTs?.toLong() ?: uploadData.lastDeviceReport
                    notifyStatusChangeTime(data.remainStatusChangedDurationTs, ActivityTrackStatus.pause)
                    if (!retry(callback)) {
                        callback?.onFailure()
                    }
                } else if (data.status == ActivityTrackStatus.pause) {
                    uploadData.lastDeviceReport = data.latestDeviceUploadTs?.toLong() ?: uploadData.lastDeviceReport
                    uploadData.resetCacheDistance()
                    // endType 2 marks an automatic end; notifyStatusChanged then calls pause,
                    // which stops location collection.
                    notifyStatusChanged(UploadStatus(data.status, data.endType == 2L))
                    callback?.onFailure()
                } else {
                    // Other statuses such as end or complete go to notifyStatusChanged, which
                    // stops the task for abort, end and complete.
                    notifyStatusChanged(UploadStatus(data.status, data.endType == 2L))
                    callback?.onFailure()
                }
            }
            else -> {
                callback?.onFailure()
            }
        }

    }


    /**
     * 重试上传
     */
    private fun retry(callback: UploadDataCallback?): Boolean {
        // Example: with time at 2 the counter becomes 3 and one more upload runs; the next call
        // finds 3 and returns false.
        if (time < maxRetryTimes) {
            time += 1
            upload(callback)
            return true
        }
        return false
    }

    /**
     * After informing the parent, maps the status to a task transition: pause pauses, abort, end
     * and complete stop, ongoing starts only when not already started, and null or other statuses
     * do nothing.
     */
    override fun notifyStatusChanged(status: UploadStatus?) {
        super.notifyStatusChanged(status)
        when (status?.status) {
            ActivityTrackStatus.pause -> {  //暂停
                pause()
            }
            ActivityTrackStatus.abort,   //放弃
            ActivityTrackStatus.end,     //结束
            ActivityTrackStatus.complete,  //完成
            -> {
                stop()
            }
            ActivityTrackStatus.ongoing -> { //继续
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
