/*
 * Reads aggregated health totals for a time range through HealthConnectManager and turns them into
 * a DailyData result, reporting what was read along the way. syncSample passes the range and an
 * anonymous HCLimitErrorListener to computeAllHealthWithoutInput, and the listener's callbacks
 * send limit errors, totals, negative values and request counts to HealthProvider.myLogReport.
 * HealthCommonManager.isMergeHCEventTrackingWhenRead() chooses between two reporting modes. When
 * it is true, the separate total, negative and request-count reports are skipped and
 * allMidDataCallback sends one merged report; when it is false, the separate reports are sent
 * instead. After the call returns, the whole bean is logged as JSON and its fields are copied into
 * the DailyData.
 */
package com.welvolor.core.mobile.android.health.sync.google

import android.os.Build

import com.welvolor.core.mobile.android.health.model.DailyData
import com.welvolor.core.mobile.android.health.model.SyncBean
import com.welvolor.core.mobile.android.health.net.HealthProvider
import com.welvolor.core.mobile.android.health.sync.ISampleDataSync
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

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

internal class GoogleSampleDataSync : ISampleDataSync {
    val tag = "GoogleSampleDataSync"
    override suspend fun syncSample(
        startTime: Long,
        endTime: Long, timeOut: Long
    ): SyncBean<DailyData> {
        // Below API 28 (Android P) no read is attempted, and a failed SyncBean with no data is
        // returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return SyncBean<DailyData>(false)
        }
        // The listener below only writes reports and never touches this bean, so the DailyData
        // fields come only from what computeAllHealthWithoutInput returns.
        val healthConnectDataBean: HealthConnectDataBean =
            HealthConnectManager.getInstance(EvydEnvironment.getApp()).computeAllHealthWithoutInput(
                startTime,
                endTime,
                object : HCLimitErrorListener {
                    // This callback has no merge-flag check, so limit errors are reported in both
                    // modes with an "error=>" prefix.
                    override fun limitCallback(errorMsg: String) {
                        HealthProvider.getInstance().myLogReport(
                            mapOf(
                                KEY_CALL_HEALTH_CONNECT_METHOD to "syncSample",
                                KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                                KEY_HEALTH_CONNECT_INFO_RESULT to ("error=>" + errorMsg)
                            )
                        )
                    }

                    override fun totalDataCallback(totalList: List<HealthConnectDataBean>) {
                        // In merged mode the total list reaches the log through allMidDataCallback
                        // instead, so reporting it here as well would send it twice.
                        if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) return
                        // A serialisation failure is caught and reported with the exception
                        // message under the same key, rather than being thrown out of the
                        // callback.
                        try {
                            val jb = Gson().toJson(
                                totalList,
                                object : TypeToken<List<HealthConnectDataBean?>>() {}.type
                            )
                            HealthProvider.getInstance().myLogReport(
                                mapOf(
                                    KEY_CALL_HEALTH_CONNECT_METHOD to "syncSample",
                                    KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                                    KEY_HEALTH_CONNECT_TOTAL_RESULT to jb
                                )
                            )
                        } catch (e: Exception) {
                            HealthProvider.getInstance().myLogReport(
                                mapOf(
                                    KEY_CALL_HEALTH_CONNECT_METHOD to "syncSample",
                                    KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                                    KEY_HEALTH_CONNECT_TOTAL_RESULT to ("error=>" + e.message)
                                )
                            )
                        }
                    }

                    override fun negativeDateCallback(negativeList: List<HealthConnectDataBean>) {
                        // The same mode rule as totalDataCallback applies, here to the
                        // negative-value list.
                        if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) return
                        try {
                            val jb = Gson().toJson(
                                negativeList,
                                object : TypeToken<List<HealthConnectDataBean?>>() {}.type
                            )
                            HealthProvider.getInstance().myLogReport(
                                mapOf(
                                    KEY_CALL_HEALTH_CONNECT_METHOD to "syncSample",
                                    KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                                    KEY_HEALTH_CONNECT_NEGATIVE_RESULT to jb
                                )
                            )
                        } catch (e: Exception) {
                            HealthProvider.getInstance().myLogReport(
                                mapOf(
                                    KEY_CALL_HEALTH_CONNECT_METHOD to "syncSample",
                                    KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                                    KEY_HEALTH_CONNECT_NEGATIVE_RESULT to ("error=>" + e.message)
                                )
                            )
                        }
                    }

                    override fun requestTimes(time: Long) {
                        // The request count is reported on its own only when tracking is not
                        // merged; in merged mode only allMidDataCallback reports.
                        if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) return
                        HealthProvider.getInstance().myLogReport(
                            mapOf(
                                KEY_CALL_HEALTH_CONNECT_METHOD to "syncSample",
                                KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                                KEY_HEALTH_CONNECT_REQUEST_TIMES to ("请求次数=>" + time)
                            )
                        )
                    }

                    override fun allMidDataCallback(
                        totalList: List<HealthConnectDataBean>,
                        negativeList: List<HealthConnectDataBean>, time: Long
                    ) {
                        // This is the counterpart of the three guarded callbacks: it reports only
                        // when merging is on, and it hands both lists and the time value to
                        // hcAllMidDataLogReport in a single call.
                        if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) {
                            HealthCommonManager.hcAllMidDataLogReport(
                                "syncSample",
                                "computeAllHealthWithoutInput",
                                totalList, negativeList, time
                            )
                        }
                    }
                })

        // The final bean is logged as JSON under KEY_HEALTH_CONNECT_INFO_RESULT, the same key
        // limitCallback uses for its error text; a serialisation failure is reported instead and
        // does not stop the DailyData from being built.
        try {
            val jb = Gson().toJson(
                healthConnectDataBean,
                object : TypeToken<HealthConnectDataBean?>() {}.type
            )
            HealthProvider.getInstance().myLogReport(
                mapOf(
                    KEY_CALL_HEALTH_CONNECT_METHOD to "syncSample",
                    KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                    KEY_HEALTH_CONNECT_INFO_RESULT to jb
                )
            )
        } catch (e: Exception) {
            HealthProvider.getInstance().myLogReport(
                mapOf(
                    KEY_CALL_HEALTH_CONNECT_METHOD to "syncSample",
                    KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                    KEY_HEALTH_CONNECT_INFO_RESULT to ("error=>" + e.message)
                )
            )
        }
        // Distance and calories go through toLong(), which drops any fraction if they are
        // floating-point, so 1234.9 becomes 1234. The last two arguments are always 0 here.
        val dailyData = DailyData(
            healthConnectDataBean.getStartTime(),
            healthConnectDataBean.getEndTime(),
            healthConnectDataBean.getStepAmount(),
            healthConnectDataBean.getDistanceData().toLong(),
            healthConnectDataBean.getCaloriesAmount().toLong(),
            healthConnectDataBean.getHeartDataBean().getAvg(),
            0,
            0
        )
        // Success is returned whenever the SDK check passes, without any check of the bean's
        // values.
        return SyncBean<DailyData>(true, data = dailyData)
    }
}
