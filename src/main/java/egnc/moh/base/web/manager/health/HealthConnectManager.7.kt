package egnc.moh.base.web.manager.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.jeremyliao.liveeventbus.utils.AppUtils
import egnc.moh.base.web.bean.HealthConnectDataBean
import java.time.Instant

class HealthConnectManager private constructor(context: Context) {
    private var healthConnectClient: HealthConnectClient? = null
    private var allHCTimes: Long = 0

    companion object {
        @Volatile
        private var instance: HealthConnectManager? = null

        // Permissions for Read Data.
        // 读取权限
        val permissions: Set<String>

        @Synchronized
        fun getInstance(context: Context): HealthConnectManager {
            if (instance == null) {
                // Holds the application context so the singleton does not keep an Activity alive.
                instance = HealthConnectManager(context.applicationContext)
            }
            return instance!!
        }
    }

    suspend fun combineOnlyCaloriesWithoutUserInput(
        start: Long,
        end: Long,
        listener: HCLimitErrorListener? = null
    ): List<HealthConnectDataBean> {
        try {
            // Skips all reads in the background and returns an empty list without notifying the
            // listener.
            if (!AppUtils.isAppForeground()) {
                return arrayListOf()
            }
            //初始化检查权限
            if (!isHealConnectClientSuccess()) {
                initHealConnectClient()
            }
            val resultList = arrayListOf<HealthConnectDataBean>()
            // Counts Health Connect requests on this singleton; the counter is never reset, so it
            // keeps growing across calls.
            allHCTimes++
            val totalCaloriesDouble = getTotalCaloriesDouble(start, end)
            val resultData = HealthConnectDataBean()
            val timeList = mutableMapOf<Long, Long>()
            val periodList = arrayListOf<HealthConnectDataBean>()
            val totalList = arrayListOf<HealthConnectDataBean>()
            val totalData = HealthConnectDataBean()
            totalData.caloriesAmount = totalCaloriesDouble
            totalData.startTime = start
            totalData.endTime = end
            totalList.add(totalData)
            allHCTimes++
            // Collect the time ranges of manually entered exercise sessions
            readExerciseInputsParam(start, end, object : ExerciseResultListener {
                override fun limitCallback(msg: String) {
                    listener?.limitCallback(msg)
                }
            })?.forEachIndexed { _, it ->
                if (it?.metadata?.recordingMethod == Metadata.RECORDING_METHOD_MANUAL_ENTRY) {
                    val startLong = it.startTime.toEpochMilli()
                    // Adds one millisecond past the session end to widen the aggregation window,
                    // e.g. a session ending at 1000 ms is read up to 1001 ms.
                    val endLong = it.endTime.toEpochMilli() + 1
                    // Keyed by start time, so two manual sessions starting at the same millisecond
                    // keep only the last end.
                    timeList[startLong] = endLong
                }
            }
            resultData.startTime = start
            resultData.endTime = end
            var rest = totalCaloriesDouble
            if (timeList.isNotEmpty()) {
                var sumCalories = 0.0
                for ((start, end) in timeList) {
                    allHCTimes++
                    val healthConnectDataBean = HealthConnectDataBean()
                    healthConnectDataBean.startTime = start
                    healthConnectDataBean.endTime = end
                    val startTime = Instant.ofEpochMilli(start)
                    val endTime = Instant.ofEpochMilli(end)
                    val read = AggregateRequest(
                        setOf(TotalCaloriesBurnedRecord.ENERGY_TOTAL),
                        TimeRangeFilter.between(startTime, endTime)
                    )
                    logReadRecord(15)
                    // With no client, the period is still listed with its default calories and
                    // adds nothing to the sum.
                    healthConnectClient?.aggregate(read)?.let{
                        healthConnectDataBean.caloriesAmount = it[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.calories ?: 0.0
                        sumCalories += (it[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.calories ?: 0.0)
                    }
                    periodList.add(healthConnectDataBean)
                }
                // Calories left after removing manual sessions, e.g. total 2000 with sessions of
                // 300 and 200 gives 1500. Overlapping sessions are each subtracted in full.
                rest -= sumCalories
            }
            resultData.caloriesAmount = rest
            resultList.add(resultData)
            listener?.requestTimes(allHCTimes)
            listener?.negativeDateCallback(periodList)
            listener?.totalDataCallback(totalList)
            listener?.allMidDataCallback(totalList, periodList, allHCTimes)
            return resultList
        } catch (e: Exception) {
            listener?.limitCallback("计算异常=${e.message}")
            e.printStackTrace()
            return arrayListOf()
        }
    }
}
