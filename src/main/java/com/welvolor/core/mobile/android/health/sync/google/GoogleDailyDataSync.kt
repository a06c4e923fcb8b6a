/*
 * Builds one activity summary (steps, distance, calories, average heart rate) for a time range
 * from one of two sources. When the global Fit switch is on, it reads Google Fit history buckets
 * and adds heart rate and steps from separate readers. Otherwise, on API 28 and above, it asks
 * HealthConnectManager to compute totals and sends diagnostics through a listener. The Health
 * Connect path always reports success, the Fit path copies the read status, and below API 28 with
 * the switch off the result is success with no data.
 */
package com.welvolor.core.mobile.android.health.sync.google

import android.os.Build
import com.welvolor.core.mobile.android.health.GoogleHealth
import com.welvolor.core.mobile.android.health.await
import com.welvolor.core.mobile.android.health.config.HealthConfig
import com.welvolor.core.mobile.android.health.model.ActivityData
import com.welvolor.core.mobile.android.health.model.ActivityTrack
import com.welvolor.core.mobile.android.health.model.SyncBean
import com.welvolor.core.mobile.android.health.net.HealthProvider
import com.welvolor.core.mobile.android.health.sync.IDailySync
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import egnc.moh.base.compat.GlobalConfigManager
import egnc.moh.base.config.Constants.KEY_CALL_HEALTH_CONNECT_METHOD
import egnc.moh.base.config.Constants.KEY_HEALTH_CONNECT_INFO_RESULT
import egnc.moh.base.config.Constants.KEY_HEALTH_CONNECT_METHOD
import egnc.moh.base.config.Constants.KEY_HEALTH_CONNECT_NEGATIVE_RESULT
import egnc.moh.base.config.Constants.KEY_HEALTH_CONNECT_REQUEST_TIMES
import egnc.moh.base.config.Constants.KEY_HEALTH_CONNECT_TOTAL_RESULT
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.web.bean.HealthConnectDataBean
import egnc.moh.base.web.manager.health.HCLimitErrorListener
import egnc.moh.base.web.manager.health.HealthCommonManager
import egnc.moh.base.web.manager.health.HealthConnectManager
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Its only field is the log tag, so one instance can run repeated syncs without carrying anything
 * between calls.
 */
class GoogleDailyDataSync : IDailySync {

    val tag = "GoogleDailyDataSync"

    /**
     * The switch is checked before the SDK version, so the Fit path runs even below API 28.
     */
    override suspend fun syncDaily(startTime: Long, endTime: Long): SyncBean<ActivityData> {
        if (GlobalConfigManager.googleFitSwitch()) {
            return syncDailyFit(startTime, endTime)
        }
        // With the switch off on devices below API 28, this returns a successful SyncBean whose
        // status and data are both null.
        if (Build.VERSION.SDK_INT < 28) return SyncBean(true, null, null)
        HealthConfig.logE(
            tag,
            "syncDaily data from ${Date(startTime).toLocaleString()} ~ ${Date(endTime).toLocaleString()}"
        )
        // While the merge flag is on, the negative, total and request-count callbacks return early
        // and allMidDataCallback sends one combined report. While it is off, the reverse happens,
        // so both kinds of report are never sent together. limitCallback reports in either case.
        val hcLimitErrorListener = object : HCLimitErrorListener {
            override fun negativeDateCallback(negativeList: List<HealthConnectDataBean>) {
                if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) return
                try {
                    // Serialization and reporting sit in a try block, so a Gson failure is logged
                    // with an "error=>" prefix instead of escaping the callback.
                    val negativeJson = Gson().toJson(
                        negativeList, object : TypeToken<List<HealthConnectDataBean>>() {}.type
                    )
                    HealthProvider.getInstance().myLogReport(
                        mapOf(
                            KEY_CALL_HEALTH_CONNECT_METHOD to "syncDaily",
                            KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                            KEY_HEALTH_CONNECT_NEGATIVE_RESULT to negativeJson
                        )
                    )
                } catch (e: Exception) {
                    HealthProvider.getInstance().myLogReport(
                        mapOf(
                            KEY_CALL_HEALTH_CONNECT_METHOD to "syncDaily",
                            KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                            KEY_HEALTH_CONNECT_NEGATIVE_RESULT to "error=>" + e.message
                        )
                    )
                }
            }

            override fun totalDataCallback(totalList: List<HealthConnectDataBean>) {
                if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) return
                try {
                    // Same handling as the negative list, but the JSON goes under the total-result
                    // key.
                    val totalJson = Gson().toJson(
                        totalList, object : TypeToken<List<HealthConnectDataBean>>() {}.type
                    )
                    HealthProvider.getInstance().myLogReport(
                        mapOf(
                            KEY_CALL_HEALTH_CONNECT_METHOD to "syncDaily",
                            KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                            KEY_HEALTH_CONNECT_TOTAL_RESULT to totalJson
                        )
                    )
                } catch (e: Exception) {
                    HealthProvider.getInstance().myLogReport(
                        mapOf(
                            KEY_CALL_HEALTH_CONNECT_METHOD to "syncDaily",
                            KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                            KEY_HEALTH_CONNECT_TOTAL_RESULT to "error=>" + e.message
                        )
                    )

                }
            }

            override fun requestTimes(time: Long) {
                // 调用采集上报
                if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) return
                // The count is sent as formatted text, not as a number.
                HealthProvider.getInstance().myLogReport(
                    mapOf(
                        KEY_CALL_HEALTH_CONNECT_METHOD to "syncDaily",
                        KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                        KEY_HEALTH_CONNECT_REQUEST_TIMES to "请求次数=>$time",
                    )
                )
            }

            override fun allMidDataCallback(
                totalList: List<HealthConnectDataBean>,
                negativeList: List<HealthConnectDataBean>,
                time: Long
            ) {
                //调用聚合上报
                if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) {
                    // This is the only report path that runs while the merge flag is on, and it
                    // passes both lists and the count together.
                    HealthCommonManager.hcAllMidDataLogReport(
                        "syncDaily",
                        "computeAllHealthWithoutInput",
                        totalList,
                        negativeList,
                        time
                    )
                }
            }

            // This report is not gated by the merge flag, so limit errors are always reported.
            override fun limitCallback(errorMsg: String) {
                // 调用采集上报
                HealthProvider.getInstance().myLogReport(
                    mapOf(
                        KEY_CALL_HEALTH_CONNECT_METHOD to "syncDaily",
                        KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                        KEY_HEALTH_CONNECT_INFO_RESULT to "error=>" + errorMsg
                    )
                )
            }
        }
        // The listener must exist before this call because it is passed in here. The returned bean
        // supplies every field of the result built below.
        val healthConnectDataBean: HealthConnectDataBean =
            HealthConnectManager.getInstance(EvydEnvironment.getApp())
                .computeAllHealthWithoutInput(startTime, endTime, hcLimitErrorListener)

        try {

            // The whole bean is serialized for the info report. If serialization fails, the error
            // message is reported instead, and the result is still returned.
            val infoJson = Gson().toJson(
                healthConnectDataBean, object : TypeToken<HealthConnectDataBean>() {}.type
            )
            // 调用采集上报
            HealthProvider.getInstance().myLogReport(
                mapOf(
                    KEY_CALL_HEALTH_CONNECT_METHOD to "syncDaily",
                    KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                    KEY_HEALTH_CONNECT_INFO_RESULT to infoJson
                )
            )
        } catch (e: Exception) {

            HealthProvider.getInstance().myLogReport(
                mapOf(
                    KEY_CALL_HEALTH_CONNECT_METHOD to "syncDaily",
                    KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                    KEY_HEALTH_CONNECT_INFO_RESULT to "error=>" + e.message
                )
            )
        }
        // Success is hard-coded to true on this path. Distance and calories are truncated by
        // toLong, so 1234.9 becomes 1234.
        return SyncBean(
            success = true,
            status = null,
            data = ActivityData(
                startTs = healthConnectDataBean.startTime,
                endTs = healthConnectDataBean.endTime,
                steps = healthConnectDataBean.stepAmount,
                distance = healthConnectDataBean.distanceData.toLong(),
                calories = healthConnectDataBean.caloriesAmount.toLong(),
                heartRate = if (healthConnectDataBean.heartDataBean.avg > 0) {
                    healthConnectDataBean.heartDataBean.avg
                } else {
                    null
                },
                activities = ArrayList()
            )
        )

    }

    /**
     * 使用google fit
     */
    suspend fun syncDailyFit(startTime: Long, endTime: Long): SyncBean<ActivityData> {
        // The Fit path logs the same range message as the Health Connect path.
        HealthConfig.logE(
            tag,
            "syncDaily data from ${Date(startTime).toLocaleString()} ~ ${Date(endTime).toLocaleString()}"
        )
        val requestInfo = getRequest(startTime, endTime)
        // await suspends until the history read finishes. A failed status gives null data, but the
        // SyncBean still carries that status.
        return GoogleHealth.historyClient.readData(requestInfo).await().let { data ->
            val activityData = if (!data.status.isSuccess) {
                null
            } else {
                // Both totals add up across every bucket, and a bucket missing a data set adds
                // 0.0.
                var distance = 0.0
                var calories = 0.0
                val originStreamName = StringBuffer()
                data.buckets.forEach { bucket ->
                    distance += bucket.getDataSet(DataType.TYPE_DISTANCE_DELTA)?.dataPoints?.sumOf {
                        // Each distance point's float value is widened to Double before summing.
                        it.getValue(Field.FIELD_DISTANCE).asFloat().toDouble()
                    } ?: 0.0
                    // For each calories point, the point is logged, and its value is replaced with
                    // zero when its original stream name contains "user_input". Summing with that
                    // zero removes manual entries from the total.
                    calories += bucket.getDataSet(DataType.TYPE_CALORIES_EXPENDED)?.let { dataSet ->
                        return@let dataSet.dataPoints?.sumOf { point ->
                            val streamName = point.originalDataSource.streamName
                            var value = point.getValue(Field.FIELD_CALORIES).asFloat().toDouble()
                            val infoStr = "calories:originStreamName:" + streamName + "  " +
                                    point.originalDataSource.appPackageName + " point = " + value
                                .toString() + " time: " + point.getStartTime(TimeUnit.MILLISECONDS) +
                                    " -  " + point.getEndTime(TimeUnit.MILLISECONDS) + "\n source:" +
                                    point.dataSource.streamName + " " + point.dataSource.appPackageName
                            // Every calories point is logged with its origin, its source and its
                            // time span in milliseconds, whether or not it is excluded.
                            HealthConfig.logD(tag, infoStr)
                            // manually entered calories are not counted
                            if (streamName != null && streamName.contains("user_input")) {
                                // Each excluded point's description is appended to
                                // originStreamName.
                                originStreamName.append(infoStr).append("\n")
                                value = 0.0
                            }
                            value
                        }
                    } ?: 0.0
                }
                // Heart rate and steps do not come from these buckets. They come from two separate
                // readers over the same range.
                val avgHeart = GoogleHeart.readAvgHeart(startTime, endTime)
                // Steps come from a reader that filters out user input, which matches the calories
                // rule above.
                val steps = FitnessSteps.instance.readStepsFilterUserInput(startTime, endTime)
                // Calories are multiplied by 1000 before truncation, so a total of 2.5 becomes
                // 2500. Distance is truncated as it is, so 812.7 becomes 812.
                ActivityData(
                        startTs = startTime,
                        endTs = endTime,
                        steps = steps.toLong(),
                        distance = distance.toLong(),
                        calories = (calories * 1000).toLong(),
                        heartRate = if (avgHeart > 0) avgHeart.toLong() else null,
                        activities = mutableListOf<ActivityTrack>(),
                    )
            }
            // Success here copies the Fit status, unlike the Health Connect path, which always
            // reports success.
            SyncBean(data.status.isSuccess, data.status, activityData)
        }
    }

    /**
     * The request reads calories, step deltas and distance deltas over a range given in
     * milliseconds. It buckets by activity type, and only activity segments lasting at least one
     * second form buckets.
     */
    fun getRequest(startTime: Long, endTime: Long): DataReadRequest {
        return DataReadRequest.Builder()
            .read(DataType.TYPE_CALORIES_EXPENDED)
            .read(DataType.TYPE_STEP_COUNT_DELTA)
            .read(DataType.TYPE_DISTANCE_DELTA)
            .bucketByActivityType(1, TimeUnit.SECONDS)
            .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
            .build()
    }

}
