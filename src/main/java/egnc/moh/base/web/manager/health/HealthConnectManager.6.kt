package egnc.moh.base.web.manager.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.welvolor.log.EvydLog
import com.jeremyliao.liveeventbus.utils.AppUtils
import egnc.moh.base.web.bean.HealthConnectDataBean
import java.time.Instant

/**
 * Singleton built on the application context. It reports steps in a window minus the steps
 * recorded during manually entered exercise sessions.
 */
class HealthConnectManager private constructor(private val context: Context) {
    private val tag: String = "FitService"
    /**
     * Never reset in the shown code, so requestTimes reports a running count across calls, not per
     * call.
     */
    private var allHCTimes: Long = 0
    private var healthConnectClient: HealthConnectClient? = null
    suspend fun combineOnlyStepWithoutUserInput(
        startTime: Long,
        endTime: Long,
        listener: HCLimitErrorListener?
    ): List<HealthConnectDataBean> {
        try {
            // Returns an empty list without calling the listener when the app is in the
            // background.
            if (!AppUtils.isAppForeground()) {
                return ArrayList()
            }
            // If initialisation leaves the client null, the aggregate calls return null through ?.
            // instead of throwing.
            if (!isHealConnectClientSuccess()) {
                initHealConnectClient()
            }
            val healConnectDataBeans: MutableList<HealthConnectDataBean> = ArrayList()
            //先获取总量 allTimes. record 13
            allHCTimes++

            val allSteps = getOnlyStepLong(startTime, endTime)
            val healConnectCombineBean = HealthConnectDataBean()
            val temp = mutableListOf<HealthConnectDataBean>()
            val allTotalTemp = mutableListOf<HealthConnectDataBean>()
            val healConnectDataTotalBean = HealthConnectDataBean().apply {
                stepAmount = allSteps
                this.startTime = startTime
                this.endTime = endTime
            }
            allTotalTemp.add(healConnectDataTotalBean)

            allHCTimes++
            val startInstant = Instant.ofEpochMilli(startTime)
            // The end is moved one millisecond later so that a record ending exactly at endTime is
            // still counted. For example, endTime 1000 queries up to 1001.
            val endInstant = Instant.ofEpochMilli(endTime + 1)
            val aggregateRequestBuilder =
                AggregateRequest(
                    metrics = setOf(StepsRecord.COUNT_TOTAL),
                    timeRangeFilter = TimeRangeFilter.between(startInstant, endInstant)
                )
            val aggregatedHCStepsLong =
                healthConnectClient?.aggregate(aggregateRequestBuilder)?.get(StepsRecord.COUNT_TOTAL)
            logReadRecord(13)


            val exerciseRecordList =
                readExerciseInputsParam(startTime, endTime, object : ExerciseResultListener {
                    override fun limitCallback(msg: String) {
                        listener?.limitCallback(msg)
                    }
                })

            val mapNegativeTime: MutableList<TimeFragment> = ArrayList()
            if (!exerciseRecordList.isNullOrEmpty()) {
                for (exerciseSessionRecord: ExerciseSessionRecord in exerciseRecordList) {
                    val exerciseRecordTemp = exerciseSessionRecord
                    val recordingMethod =
                        exerciseSessionRecord?.metadata?.recordingMethod
                            ?: 0
                    // recording method 3 marks manually entered sessions
                    if (recordingMethod == 3) {
                        // The +1 keeps each session's last millisecond, matching the
                        // one-millisecond extension of the window end.
                        mapNegativeTime.add(
                            TimeFragment(
                                exerciseRecordTemp.startTime.toEpochMilli(),
                                exerciseRecordTemp.endTime.toEpochMilli() + 1
                            )
                        )
                    }
                }
            }

            EvydLog.d2File(
                tag,
                ("combineOnlyStepWithoutUserInput readExerciseInputsParam()" +
                        "------>mapNegativeTime=" + mapNegativeTime)
            )

            //去重叠处理
            val mapNegativeTimeTemp = doOverlapTimeRange(mapNegativeTime)
            // The loop below sums steps per range. Overlapping sessions left unmerged would have
            // their shared steps subtracted twice.
            mapNegativeTime.clear()
            mapNegativeTime.addAll(mapNegativeTimeTemp)

            EvydLog.d2File(
                tag,
                ("combineOnlyStepWithoutUserInput readExerciseInputsParam()" +
                        "------>mapNegativeTimeTemp=" + mapNegativeTimeTemp)
            )


            healConnectCombineBean.startTime = startTime
            healConnectCombineBean.endTime = endTime
            // This spans the whole window in milliseconds, including the manual session time whose
            // steps were removed.
            healConnectCombineBean.activeTime = healConnectCombineBean.endTime - healConnectCombineBean.startTime


            var allExerciseSteps: Long = 0
            for (timeFragment2: TimeFragment in mapNegativeTime) {
                val exerciseStartTime: Long = timeFragment2.startTime
                val exerciseEndTime: Long = timeFragment2.endTime
                allHCTimes++
                //record 14
                val healConnectDataBean = HealthConnectDataBean().apply {
                    this.startTime = exerciseStartTime
                    this.endTime = exerciseEndTime
                }
                //正向逻辑，算出某部分运动的所以step总量,
                val exerciseStartInstant = Instant.ofEpochMilli(exerciseStartTime)
                val exerciseEndInstant = Instant.ofEpochMilli(exerciseEndTime)
                val exerciseAggregateRequestBuilder =
                    AggregateRequest(
                        metrics = setOf(StepsRecord.COUNT_TOTAL),
                        timeRangeFilter = TimeRangeFilter.between(
                            exerciseStartInstant,
                            exerciseEndInstant
                        )
                    )
                logReadRecord(14)
                val exerciseAggregatedHCStepsLong =
                    healthConnectClient?.aggregate(exerciseAggregateRequestBuilder)
                // With no client, the fragment keeps its default stepAmount and nothing is
                // subtracted for it.
                exerciseAggregatedHCStepsLong?.let {
                    val exerciseLong = exerciseAggregatedHCStepsLong.get(StepsRecord.COUNT_TOTAL)
                        ?: 0L
                    healConnectDataBean.stepAmount = exerciseLong
                    allExerciseSteps += exerciseLong
                }
                temp.add(healConnectDataBean)
            }
            // Net steps for the window. For example, 5000 total minus manual sessions of 800 and
            // 400 gives 3800.
            healConnectCombineBean.stepAmount = allSteps - allExerciseSteps



            // The returned list holds only the net bean. The raw total and the per-session beans
            // reach callers only through the listener.
            healConnectDataBeans.add(healConnectCombineBean)

            //HC请求总次数record, allTimes
            listener?.requestTimes(allHCTimes)
            //其他纬度，负向计算每个纬度的数据集合
            listener?.negativeDateCallback(temp)
            //总量依然一个
            listener?.totalDataCallback(allTotalTemp)
            //AllTime
            listener?.allMidDataCallback(allTotalTemp, temp, allHCTimes)

            return healConnectDataBeans
        } catch (e: Exception) {
            listener?.limitCallback("计算异常=" + e.message)
            e.printStackTrace()
        }

        return ArrayList()
    }

    companion object {
        @Volatile
        private var instance: HealthConnectManager? = null
        /**
         * Read and write access for each of the four record types.
         */
        private val permissions: Set<String> = mutableSetOf<String>().apply {

            add(HealthPermission.getWritePermission(ExerciseSessionRecord::class))
            add(HealthPermission.getReadPermission(ExerciseSessionRecord::class))

            add(HealthPermission.getWritePermission(StepsRecord::class))
            add(HealthPermission.getReadPermission(StepsRecord::class))

            add(HealthPermission.getWritePermission(TotalCaloriesBurnedRecord::class))
            add(HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class))

            add(HealthPermission.getWritePermission(DistanceRecord::class))
            add(HealthPermission.getReadPermission(DistanceRecord::class))
        }

        fun getInstance(context: Context): HealthConnectManager =
            instance ?: synchronized(this) {
                // Only the first caller's context is kept. Later contexts passed here are ignored.
                instance ?: HealthConnectManager(context.applicationContext).also { instance = it }
            }

        fun getPermissions(): Set<String> {
            return permissions
        }
    }
}
