/*
 * Collects health data from the platform's health store and uploads it as one bundle. The public
 * entry point checks permission on an IO coroutine, asks HealthProvider for the server's upload
 * status, builds a GlobalHealthBean from daily summaries and activity tracks fetched from the
 * stored timestamps up to now, uploads it and reports the result through the callback. Each
 * activity is attached to the daily summary whose range holds its end time. Leftover activities
 * are grouped into extra days that carry only activities. Telemetry maps tagged "BNDTX" go to
 * HealthConfig when permission is missing, when sync is disabled and after a bean is built.
 */
package com.welvolor.core.mobile.android.health.sync

import com.welvolor.core.mobile.android.health.GoogleHealth
import com.welvolor.core.mobile.android.health.config.HealthConfig
import com.welvolor.core.mobile.android.health.model.ActivityData
import com.welvolor.core.mobile.android.health.model.ActivityTrack
import com.welvolor.core.mobile.android.health.model.GlobalHealthBean
import com.welvolor.core.mobile.android.health.model.SleepData
import com.welvolor.core.mobile.android.health.net.HealthProvider
import com.welvolor.core.mobile.android.health.net.UploadStatus
import com.welvolor.core.mobile.android.health.sync.google.GoogleActivityDataSync
import com.welvolor.core.mobile.android.health.sync.google.GoogleDailyDataSync
import com.welvolor.core.mobile.android.health.sync.google.GoogleSleepSync
import com.welvolor.core.mobile.android.health.sync.google.TimeSplitUtil
import com.welvolor.core.mobile.android.health.sync.google.TimeSplitUtil.getDayEnd
import com.welvolor.core.mobile.android.health.sync.google.TimeSplitUtil.getDayStart
import com.google.gson.Gson
import egnc.moh.base.utils.ExceptionUtils
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The constructor is private, so the companion's lazy instance is the only way to get an object.
 */
class GoogleHealthSync private constructor() {

    val tag = "GoogleHealthSync"

    /**
     * @param callback 同步成功返回 true， 失败 false
     */
    fun syncGoogleHealth(callback: (Boolean) -> Unit) {
        // The callback is invoked on an IO dispatcher thread, so callers that touch UI must switch
        // threads themselves.
        CoroutineScope(Dispatchers.IO).launch {
            val healthPermission = GoogleHealth.hasHealthPermission()
            if (!healthPermission) {
                HealthConfig.logE(
                    tag,
                    "sync-google-health : permission denied"
                )
                HealthConfig.reportByHealthSync(mapOf("name" to "BNDTX", "permission" to false))
                callback(false)
                return@launch
            }
            // The status passed in may be null. A new coroutine is started inside this callback
            // because the suspend builder below cannot be called from a plain lambda.
            HealthProvider.getInstance().getUploadStatus { status ->
            CoroutineScope(Dispatchers.IO).launch {
                val start = System.currentTimeMillis()
                // A null bean means the status was missing or sync is disabled, so nothing is
                // uploaded and the callback gets false.
                val bean = syncGoogleHealth(status)
                if (bean == null) {
                    callback(false)
                    return@launch
                } else {
                    val end = System.currentTimeMillis()
                    val myMap = mapOf(
                        "name" to "BNDTX",
                        "type" to "sync",
                        "sync-start" to start,
                        "sync-end" to end,
                        "cost" to end - start
                    )
                    HealthConfig.reportByHealthSync(myMap)
                }
                HealthConfig.logE(
                    tag,
                    "sync-google-health : ${Gson().toJson(bean)}"
                )
                // Success is judged only by whether the upload returned a non-null url.
                HealthProvider.getInstance().globalUpload(bean) { url ->
                    callback(url != null)
                }
            }
        }
        }
    }

    /**
     * Returns null only when the status is null or syncEnabled is not true. Otherwise it returns a
     * bean, even if both fetches came back empty.
     */
    private suspend fun syncGoogleHealth(data: UploadStatus?): GlobalHealthBean? {
        //是否上传数据，获取后台最后上传时间
        if (data?.syncEnabled != true) {
            HealthConfig.reportByHealthSync(
                mapOf(
                    "name" to "BNDTX",
                    "type" to "status",
                    "syncEnabled" to (data?.syncEnabled ?: false),
                    "data" to (data == null)
                )
            )
            return null
        }
        //构建响应数据结构
        val bean = GlobalHealthBean(null, ArrayList<ActivityData>(), ArrayList<SleepData>())
        //同步每日汇总数据
        val dailyList = syncDailyData(data)
        //同步活动数据
        val activities = syncActivity(data)
        
        // 合并每日数据和活动数据
        for (dailyData in dailyList) {
            // 使用迭代器来安全地移除项目
            val iterator = activities.iterator()
            while (iterator.hasNext()) {
                val activityTrack = iterator.next()
                // Both bounds are inclusive. For a day with startTs 0 and endTs 86,399,999, an
                // activity ending at 86,399,999 joins it. Removing the track means it joins at
                // most one day, the first matching one in list order.
                if (activityTrack.endTs <= dailyData.endTs && activityTrack.endTs >= dailyData.startTs) {
                    iterator.remove()
                    // 使用可变列表
                    val currentActivities = mutableListOf<ActivityTrack>()
                    // Builds a new list from the existing activities, or from nothing when they
                    // are null, and appends, so earlier tracks keep their order.
                    currentActivities.addAll(dailyData.activities ?: emptyList())
                    currentActivities.add(activityTrack)
                    // 更新每日数据的活动列表
                    dailyData.activities = currentActivities
                }
            }
        }
        
        // 按日期分组处理剩余的活动数据
        val map = HashMap<String, ArrayList<ActivityTrack>>()
        activities.forEach {
            // Remaining tracks are keyed by the start of the day holding their end time, so tracks
            // ending on the same day share one entry.
            val date = it.endTs.getDayStart().toString()
            // 确保键存在
            if (!map.containsKey(date)) {
                map[date] = ArrayList()
            }
            map[date]?.add(it)
        }
        
        // 处理每个日期的活动数据
        map.values.forEach { list ->
            if (list.isNotEmpty()) {
                // Every track in a group has the same day start, so the first one is enough to
                // derive the day's range.
                val startTs = list.first().endTs.getDayStart()
                val endTs = startTs.getDayEnd()
                // Summary fields are zero and null because these days come only from activity
                // tracks.
                dailyList.add(ActivityData(startTs, endTs, 0, 0, 0, null, list))
            }
        }
        
        // 按开始时间排序
        dailyList.sortBy { it.startTs }
        
        bean.list = dailyList
        return bean
    }


    /**
     * Fetches from lastDataTs to now and also passes lastSleepTs, with 0 for nulls. A failed
     * result, empty data or any Throwable all yield an empty list.
     */
    private suspend fun syncSleepData(data: UploadStatus): List<SleepData> {
        try {
            HealthConfig.logE(
                tag,
                "sync-sleep: start ----》"
            )
            val result = GoogleSleepSync().syncSleepData(
                data.lastDataTs ?: 0,
                System.currentTimeMillis(),
                data.lastSleepTs ?: 0
            )

            val status = result.status?.statusCode
            val message = result.status?.statusMessage
            HealthConfig.logE(
                tag,
                "sync-sleep: success:${result.success},status:${status},${message}"
            )
            val sleep = result.data
            if (result.success && !sleep.isNullOrEmpty()) {
                return sleep
            }
        } catch (e: Throwable) {
            HealthConfig.logE(
                tag,
                ExceptionUtils.convert(e)
            )
        }
        return emptyList()
    }

    private suspend fun syncDailyData(data: UploadStatus): ArrayList<ActivityData> {
        // The range from lastDataTs (0 if null) to now is split into windows, and each window is
        // fetched in turn.
        val times = TimeSplitUtil.splitTime(
            data.lastDataTs ?: 0,
            System.currentTimeMillis()
        )
        val dailyList = ArrayList<ActivityData>()
        try {
            for (time in times) {
                val result = GoogleDailyDataSync().syncDaily(
                    time.startTime,
                    time.endTime
                )
                val status = result.status?.statusCode
                val message = result.status?.statusMessage
                HealthConfig.logE(
                    tag,
                    "sync-daily date: success:${result.success},status:${status},${message}"
                )
                val dailyData = result.data
                if (!result.success || dailyData == null) {
                    // Stops at the first failed or empty window, so the list keeps only the
                    // windows before it and has no gaps. An exception also keeps the days already
                    // collected.
                    break
                }
                dailyList.add(dailyData)
            }
        } catch (e: Exception) {
            HealthConfig.logE(tag, ExceptionUtils.convert(e))
        }
        return dailyList
    }

    /**
     * Fetches tracks from lastDataTs to now, also passing lastActivityTs. Null data or an
     * exception leaves the list empty.
     */
    private suspend fun syncActivity(data: UploadStatus): ArrayList<ActivityTrack> {
        val dailyList = ArrayList<ActivityTrack>()
        HealthConfig.logE(
            tag,
            "sync 活动数据  from ${Date(data.lastActivityTs ?: 0).toLocaleString()} ~ ${Date().toLocaleString()}"
        )
        try {
            val result = GoogleActivityDataSync().syncActivity(
                data.lastDataTs ?: 0,
                System.currentTimeMillis(),
                data.lastActivityTs ?: 0
            )
            val status = result.status?.statusCode
            val message = result.status?.statusMessage
            HealthConfig.logE(
                tag,
                "sync-活动数据: success:${result.success},status:${status},${message}"
            )
            val activity = result.data ?: return dailyList
            dailyList.addAll(activity)
        } catch (e: Exception) {
            HealthConfig.logE(tag, ExceptionUtils.convert(e))
        }
        return dailyList
    }

    companion object {
        /**
         * JvmStatic exposes a static getter to Java callers. Kotlin's lazy is synchronized by
         * default, so only one instance is created.
         */
        @JvmStatic
        val instance: GoogleHealthSync by lazy {
            GoogleHealthSync()
        }
    }
}
