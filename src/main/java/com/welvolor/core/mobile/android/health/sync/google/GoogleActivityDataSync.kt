/*
 * Reads exercise sessions from Health Connect for a time window and turns them into ActivityTrack
 * records wrapped in SyncBean. syncActivity rejects devices below Android P and invalid windows,
 * then queries HealthConnectManager with a listener whose callbacks send diagnostics through
 * HealthProvider's myLogReport. HealthCommonManager's merge flag decides whether totals, negative
 * data and request counts are reported one callback at a time or once together through
 * hcAllMidDataLogReport. After the query returns, the whole result is logged as JSON and every
 * session is mapped to a track.
 */
package com.welvolor.core.mobile.android.health.sync.google

import android.os.Build
import com.welvolor.core.mobile.android.health.config.HealthConfig
import com.welvolor.core.mobile.android.health.model.ActivityTrack
import com.welvolor.core.mobile.android.health.model.SyncBean
import com.welvolor.core.mobile.android.health.net.HealthProvider
import com.welvolor.core.mobile.android.health.sync.IActivitySync
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import egnc.moh.base.config.Constants
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.web.bean.HealthConnectDataBean
import egnc.moh.base.web.manager.health.HCLimitErrorListener
import egnc.moh.base.web.manager.health.HealthCommonManager
import egnc.moh.base.web.manager.health.HealthConnectManager
import java.util.Date

class GoogleActivityDataSync : IActivitySync {

    /**
     * Log tag passed to HealthConfig.logE for the read-window message.
     */
    val tag = "GoogleActivityDataSync"

    override suspend fun syncActivity(
        startTime: Long,
        endTime: Long,
        lastActivityTime: Long
    ): SyncBean<List<ActivityTrack>> {
        // Health Connect 只在 Android P 及以上高版本上才有
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // A SyncBean built with false and no data marks the sync as not done, unlike a
            // successful result with an empty list.
            return SyncBean(false)
        }

        // 没有上次活动时间时，从 startTime 开始读取
        val activityStartTime = if (lastActivityTime <= 0) startTime else lastActivityTime
        // The window must be non-negative and non-empty: startTime 1000, endTime 500 and no
        // lastActivityTime give 1000 >= 500, so nothing is read; equal ends are rejected too.
        if (activityStartTime < 0L || endTime < 0L || activityStartTime >= endTime) {
            return SyncBean(false)
        }

        // Both ends of the window are printed in the device's local time format.
        HealthConfig.logE(
            tag,
            "read activity data from ${Date(activityStartTime).toLocaleString()} ~ ${
                Date(
                    endTime
                ).toLocaleString()
            }"
        )
        // The application from EvydEnvironment is the context handed to
        // HealthConnectManager.getInstance.
        val app = EvydEnvironment.getApp()
        val exerciseSession =
            HealthConnectManager.getInstance(app)
                .combineExerciseAndOtherWithoutUserInput(
                    activityStartTime,
                    endTime,
                    object : HCLimitErrorListener {
                        // Limit errors are reported under the info-result key whatever the merge
                        // flag says, with the message prefixed by "error=>".
                        override fun limitCallback(errorMsg: String) {
                            HealthProvider.getInstance().myLogReport(
                                mapOf(
                                    Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "syncActivity",
                                    Constants.KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                                    Constants.KEY_HEALTH_CONNECT_INFO_RESULT to "error=>${errorMsg}"
                                )
                            )
                        }

                        // While the merge flag is on this report is skipped and allMidDataCallback
                        // reports the same list instead, so each list is sent through only one of
                        // the two paths.
                        override fun totalDataCallback(totalList: List<HealthConnectDataBean>) {
                            if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) {
                                return
                            }
                            try {
                                // An explicit TypeToken gives Gson the list's element type; if
                                // serialising fails, the catch below reports the exception message
                                // under the same key, so a logging failure does not abort the
                                // read.
                                val healthConnectDataBeanJson = Gson().toJson(
                                    totalList,
                                    object : TypeToken<List<HealthConnectDataBean>>() {}.type
                                )
                                HealthProvider.getInstance().myLogReport(
                                    mapOf(
                                        Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "syncActivity",
                                        Constants.KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                                        Constants.KEY_HEALTH_CONNECT_TOTAL_RESULT to healthConnectDataBeanJson
                                    )
                                )
                            } catch (e: Exception) {
                                HealthProvider.getInstance().myLogReport(
                                    mapOf(
                                        Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "syncActivity",
                                        Constants.KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                                        Constants.KEY_HEALTH_CONNECT_TOTAL_RESULT to "error=>${e.message}"
                                    )
                                )
                            }
                        }

                        // Same handling as totalDataCallback, but under the negative-result key.
                        override fun negativeDateCallback(negativeList: List<HealthConnectDataBean>) {
                            if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) {
                                return
                            }
                            try {
                                val healthConnectDataBeanJson = Gson().toJson(
                                    negativeList,
                                    object : TypeToken<List<HealthConnectDataBean>>() {}.type
                                )
                                HealthProvider.getInstance().myLogReport(
                                    mapOf(
                                        Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "syncActivity",
                                        Constants.KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                                        Constants.KEY_HEALTH_CONNECT_NEGATIVE_RESULT to healthConnectDataBeanJson
                                    )
                                )
                            } catch (e: Exception) {
                                HealthProvider.getInstance().myLogReport(
                                    mapOf(
                                        Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "syncActivity",
                                        Constants.KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                                        Constants.KEY_HEALTH_CONNECT_NEGATIVE_RESULT to "error=>${e.message}"
                                    )
                                )
                            }
                        }

                        // The request count is reported as text under the request-times key, and
                        // only when the merge flag is off.
                        override fun requestTimes(time: Long) {
                            if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) {
                                return
                            }
                            HealthProvider.getInstance().myLogReport(
                                mapOf(
                                    Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "syncActivity",
                                    Constants.KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                                    Constants.KEY_HEALTH_CONNECT_REQUEST_TIMES to "请求次数=>${time}"
                                )
                            )
                        }

                        // Acts only when the merge flag is on, passing both lists and the count to
                        // hcAllMidDataLogReport in one call tagged with this caller and method
                        // name.
                        override fun allMidDataCallback(
                            totalList: List<HealthConnectDataBean>,
                            negativeList: List<HealthConnectDataBean>,
                            time: Long,
                        ) {
                            if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) {
                                HealthCommonManager.hcAllMidDataLogReport(
                                    "syncActivity",
                                    "combineExerciseAndOtherWithoutUserInput",
                                    totalList, negativeList, time
                                )
                            }
                        }
                    })
        // The full returned session list is reported under the info-result key; a serialisation
        // failure is reported as "error=>" plus the message instead.
        try {
            val healthConnectDataBeanJson = Gson().toJson(
                exerciseSession,
                object : TypeToken<List<HealthConnectDataBean>>() {}.type
            )
            HealthProvider.getInstance().myLogReport(
                mapOf(
                    Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "syncActivity",
                    Constants.KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                    Constants.KEY_HEALTH_CONNECT_INFO_RESULT to healthConnectDataBeanJson
                )
            )
        } catch (e: Exception) {
            HealthProvider.getInstance().myLogReport(
                mapOf(
                    Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "syncActivity",
                    Constants.KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                    Constants.KEY_HEALTH_CONNECT_INFO_RESULT to "error=>${e.message}"
                )
            )
        }
        // Mapping rules: uniqueId is the start time as text; distance and calories are truncated by
        // toLong, so 12.9 becomes 12; heart rate is null unless the average is positive;
        // userInputCaloreis holds the calories only for user-entered sessions, otherwise 0; every
        // track is marked endFlag.
        return SyncBean(true, data = exerciseSession.map { c ->
            ActivityTrack(
                uniqueId = "${c.startTime}",
                startTs = c.startTime,
                endTs = c.endTime,
                type = "${c.activityType}",
                name = c.name,
                steps = c.stepAmount,
                distance = c.distanceData.toLong(),
                calories = c.caloriesAmount.toLong(),
                heartRate = if (c.heartDataBean.avg > 0) c.heartDataBean.avg else null,
                0,
                userInputCaloreis = if (c.isUserInput) c.caloriesAmount.toLong() else 0,
                activeTime = c.activeTime,
                endFlag = true,
            )
        })
    }
}
