/*
 * Reads step totals for a time window from Health Connect and reports both the result and
 * diagnostic details to a remote log. readStepsFilterUserInput is the outer entry: for data-sync
 * calls it may stretch an end time on today's date to the end of the day through getEndTime. It
 * then calls readSteps and wraps the counts and the window actually queried into a StepBean.
 * readSteps calls computeAllHealthWithoutInput with a listener whose callbacks forward raw lists,
 * request counts and errors to HealthProvider; most of those reports are gated by the
 * merge-tracking flag. Below API 28 both read methods return zeroed results without touching
 * Health Connect.
 */
package egnc.moh.obdetia.health

import android.os.Build
import com.welvolor.log.EvydLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import egnc.moh.base.config.Constants
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.utils.DateUtils
import egnc.moh.base.web.bean.HealthConnectDataBean
import egnc.moh.base.web.manager.health.HCLimitErrorListener
import egnc.moh.base.web.manager.health.HealthCommonManager
import egnc.moh.base.web.manager.health.HealthConnectManager
import egnc.moh.obdetia.health.net.HealthProvider
import java.util.Date

/**
 * 读取步数
 */
class FitnessSteps private constructor() {


    private val tag = "FitnessSteps"

    companion object {
        @JvmStatic
        @get:JvmName("instance")
        val instance: FitnessSteps by lazy {
            FitnessSteps()
        }
        /**
         * Returns the same lazy instance, so Java callers can use either instance() or
         * getInstance().
         */
        @JvmStatic fun getInstance() = instance
    }

    /**
     * One Gson shared by every logging path in readSteps; it only turns beans into JSON strings
     * for reports.
     */
    val gson = Gson()
    /**
     * Returns StepBean(total, user-input count, startTime, effective end time). remote is only
     * passed on to readSteps and recorded in the report.
     */
    suspend fun readStepsFilterUserInput(
        startTime: Long,
        endTime: Long,
        remote: Boolean = false,
        source: HealthSource
    ): StepBean {
        // Before API 28, an all-zero StepBean comes back, so callers can't tell "unsupported" from
        // "no steps".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return StepBean(
            0,
            0,
            0,
            0
        ) // 目前仅在原生 API 28以上实现
        // Only dataSync stretches the window. For example, a dataSync call whose endTime is 15:00
        // today, with the switch on, queries up to DateUtils' end-of-day timestamp; other sources
        // and past days keep endTime as given.
        val tmpEndTime = if (source == HealthSource.dataSync) getEndTime(endTime) else endTime
        EvydLog.d2File(tag, "readStepsFilterUserInput()------>startTime=${Date(startTime)}, $startTime")
        EvydLog.d2File(tag, "readStepsFilterUserInput()------>endTime=${Date(endTime)}, $endTime")
        EvydLog.d2File(tag, "readStepsFilterUserInput()------>tmpEndTime=${Date(tmpEndTime)}, $tmpEndTime")
        // The adjusted end is passed on, so the query, the report and the returned bean all
        // describe the same window.
        val data = readSteps(startTime, tmpEndTime, remote)
        val count = data.step
        HealthProvider.getInstance().logReport(
            mapOf(
                "readStepsFliterUserInput" to "${Date(startTime)} - ${Date(tmpEndTime)}",
                "startTime" to startTime,
                "count" to count,
                "endTime" to tmpEndTime,
                "userInputCount" to data.userInputStepCout,
                "remote" to remote
            )
        )
        return StepBean(count, data.userInputStepCout, startTime, tmpEndTime)
    }

    /**
     * 读取步数
     */
    suspend fun readSteps(
        startTime: Long,
        endTime: Long,
        remote: Boolean = false
    ): StepData {
        // Zeroed StepData with an empty list for pre-28 devices, matching the early return in
        // readStepsFilterUserInput.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return StepData(
            0,
            0,
            mutableListOf(),
            0,
            0
        ) // 目前仅在原生 API 28以上实现
        val app = EvydEnvironment.getApp()
        val healthConnect = HealthConnectManager.getInstance(app)
        // A suspending call; the listener callbacks below only report diagnostics and do not
        // change the returned bean.
        val detailBean =
            healthConnect.computeAllHealthWithoutInput(startTime, endTime, object : HCLimitErrorListener {
                // Limit errors are reported every time, unlike the other callbacks, which the
                // merge-tracking flag suppresses.
                override fun limitCallback(errorMsg: String) {
                    HealthProvider.getInstance()
                        .myLogReport(
                            mapOf(
                                Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "readSteps",
                                Constants.KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                                Constants.KEY_HEALTH_CONNECT_INFO_RESULT to "error=>$errorMsg"
                            )
                        )
                }

                override fun totalDataCallback(totalList: List<HealthConnectDataBean>) {
                    // When merge tracking is on, this separate report is skipped and
                    // allMidDataCallback sends one combined report instead.
                    if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) return
                    try {
                        // The TypeToken keeps the list's element type for Gson, which erased
                        // generics would otherwise lose.
                        val type = object : TypeToken<List<HealthConnectDataBean>>() {}.type
                        val beanToJson = gson.toJson(totalList, type)
                        HealthProvider.getInstance()
                            .myLogReport(
                                mapOf(
                                    Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "readSteps",
                                    Constants.KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                                    Constants.KEY_HEALTH_CONNECT_TOTAL_RESULT to beanToJson
                                )
                            )
                    } catch (e: Exception) {
                        // If serialization fails, its message is reported instead, so logging
                        // problems never abort the step read.
                        HealthProvider.getInstance()
                            .myLogReport(
                                mapOf(
                                    Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "readSteps",
                                    Constants.KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                                    Constants.KEY_HEALTH_CONNECT_TOTAL_RESULT to e.message.toString()
                                )
                            )
                    }
                }

                // Mirrors totalDataCallback but for the negative list, under its own report key.
                override fun negativeDateCallback(negativeList: List<HealthConnectDataBean>) {
                    if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) return
                    try {
                        val type = object : TypeToken<List<HealthConnectDataBean>>() {}.type
                        val beanToJson = gson.toJson(negativeList, type)
                        HealthProvider.getInstance()
                            .myLogReport(
                                mapOf(
                                    Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "readSteps",
                                    Constants.KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                                    Constants.KEY_HEALTH_CONNECT_NEGATIVE_RESULT to beanToJson
                                )
                            )
                    } catch (e: Exception) {
                        HealthProvider.getInstance()
                            .myLogReport(
                                mapOf(
                                    Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "readSteps",
                                    Constants.KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                                    Constants.KEY_HEALTH_CONNECT_NEGATIVE_RESULT to e.message.toString()
                                )
                            )
                    }
                }

                override fun requestTimes(time: Long) {
                    // Same gate as the other separate reports: the request count is only sent on
                    // its own when merge tracking is off.
                    if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) return
                    HealthProvider.getInstance()
                        .myLogReport(
                            mapOf(
                                Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "readSteps",
                                Constants.KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                                Constants.KEY_HEALTH_CONNECT_REQUEST_TIMES to "请求次数=>$time"
                            )
                        )
                }

                override fun allMidDataCallback(
                    totalList: List<HealthConnectDataBean>,
                    negativeList: List<HealthConnectDataBean>,
                    time: Long
                ) {
                    // The counterpart of the early returns above: only with merge tracking on do
                    // the totals, negatives and time go out together here.
                    if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) {
                        HealthCommonManager.hcAllMidDataLogReport(
                            "readSteps",
                            "computeAllHealthWithoutInput",
                            totalList,
                            negativeList,
                            time
                        )
                    }
                }

            })
        // The final bean is always logged, whatever the merge-tracking flag is.
        try {
            val type = object : TypeToken<HealthConnectDataBean>() {}.type
            val beanToJson = gson.toJson(detailBean, type)
            HealthProvider.getInstance()
                .myLogReport(
                    mapOf(
                        Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "readSteps",
                        Constants.KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                        Constants.KEY_HEALTH_CONNECT_INFO_RESULT to beanToJson
                    )
                )
        } catch (e: Exception) {
            HealthProvider.getInstance()
                .myLogReport(
                    mapOf(
                        Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "readSteps",
                        Constants.KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                        Constants.KEY_HEALTH_CONNECT_INFO_RESULT to "error=>${e.message}"
                    )
                )
        }
        EvydLog.e2File(tag, "readSteps : ${Date(startTime)}($startTime)  to  ${Date(endTime)}($endTime) remote($remote)")
        // Both amounts are converted with toInt before being returned.
        val step = detailBean.stepAmount.toInt()
        val stepForUserInput = detailBean.userInputStepAmount.toInt()
        EvydLog.e2File(tag, "readSteps : step = $step")
        // The list is always empty here; only the two counts and the window are carried back.
        return StepData(step, stepForUserInput, mutableListOf(), endTime, startTime)
    }

    // 当天且配置开启时，结束时间映射为当天结束时刻
    fun getEndTime(endTime: Long): Long {
        return if (DateUtils.isSameDay(endTime)) {
            // The switch is cached after its first read, so a config change mid-process doesn't
            // alter this choice.
            if (HealthDataSyncConfigManager.syncEndTimeEnable()) {
                DateUtils.getEndOfDayTimestamp()
            } else {
                endTime
            }
        } else {
            endTime
        }
    }
}
