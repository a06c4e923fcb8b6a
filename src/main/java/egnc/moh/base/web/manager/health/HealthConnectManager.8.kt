package egnc.moh.base.web.manager.health

import android.annotation.SuppressLint
import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.welvolor.log.EvydLog
import com.jeremyliao.liveeventbus.utils.AppUtils
import egnc.moh.base.utils.DateUtils
import egnc.moh.base.web.bean.HealthConnectDataBean
import java.time.Instant

/**
 * A single shared instance reads Health Connect data and builds the totals reported through
 * HealthConnectDataBean.
 */
class HealthConnectManager {
    private val context: Context
    private var healthConnectClient: HealthConnectClient? = null //HealthConnect 管理器
    private val tag: String = HealthConnectManager::class.java.simpleName //TAG
    private var allHCTimes: Long = 0

    //汇总时间段内的健康数据，手动录入时间段内的步数和卡路里需要扣除；不在前台或出错时返回空的数据类
    suspend fun computeAllHealthWithoutInput(startTimeGT8L: Long, endTimeGT8L: Long,listener: HCLimitErrorListener?): HealthConnectDataBean {
        val healthConnectDataBean =
            HealthConnectDataBean()
        try {
            // In the background the bean is returned with no fields set and no listener callback.
            if (!AppUtils.isAppForeground()) {
                //如果不在前台 什么都不传
               return healthConnectDataBean
            }
            // The client is created on first use, or again after an earlier setup did not succeed.
            if (!isHealConnectClientSuccess()) {
                initHealConnectClient()
            }

            var totalStep: Long = 0//总步数
            var totalCalories: Double = 0.0//总消耗能量
            var totalSpeedMilesPerHour: Double = 0.0//每小时英里的速度
            var totalSpeedinMetersPerSecond: Double = 0.0//每秒米的速度
            var totalSpeedKilometersPerHour: Double = 0.0//每小时公里的速度
            var totalHeartAvg: Long = 0//平均心率
            var totalHeartCount: Long = 0//心率测量次数
            var totalHeartMax: Long = 0//最大心率
            var totalHeartMin: Long = 0//最小心率
            var totalDistance: Double = 0.0//运动距离
            var totalActiveTime: Long = 0//运动时长
            val mapNegativeTimeRange: MutableList<TimeFragment> = ArrayList<TimeFragment>()
            val dataList: MutableList<HealthConnectDataBean> = ArrayList<HealthConnectDataBean>()
            val negativeDateList: MutableList<HealthConnectDataBean> = ArrayList<HealthConnectDataBean>()
            // This is counted once per Health Connect read. It is not reset in this method, so the
            // value passed to requestTimes accumulates across calls on the shared instance.
            allHCTimes++
            val mapNegativeTimeResult1 = readExerciseInputsParam(startTimeGT8L, endTimeGT8L,ComputeExerciseListener(listener))
            EvydLog.d2File(tag,
                    "computeAllHealthWithoutInput readExerciseInputsParam()------>result="+mapNegativeTimeResult1)
            if (mapNegativeTimeResult1!=null&&mapNegativeTimeResult1.isNotEmpty()){
                mapNegativeTimeResult1.forEach {
                    if (it != null) {
                        //3表示 说明是手动填入的 需要对其单独计算
                        val metadata = it.metadata
                        // Only records with recording method 3 become ranges to subtract. A null
                        // record or null metadata is skipped.
                        if (metadata!=null&&metadata.recordingMethod==3){
                            mapNegativeTimeRange.add(
                                    TimeFragment(
                                            it.startTime.toEpochMilli(),
                                            it.endTime.toEpochMilli()+1
                                    )
                            )
                        }
                    }

                }
            }
            EvydLog.d2File(tag,
                    "computeAllHealthWithoutInput readExerciseInputsParam()------>mapNegativeTime="+mapNegativeTimeRange)
             // Overlapping manual ranges are merged first so that no stretch of time is subtracted
             // twice. For example, manual records [0,10) and [5,15) become one range [0,15), and
             // the steps from 5 to 10 are removed only once.
             val mapNegativeTimeTemp = doOverlapTimeRange(mapNegativeTimeRange)
            mapNegativeTimeRange.clear()
            mapNegativeTimeRange.addAll(mapNegativeTimeTemp)
            EvydLog.d2File(tag,
                    "computeAllHealthWithoutInput readExerciseInputsParam()------>mapNegativeTimeTemp="+mapNegativeTimeTemp)
            healthConnectDataBean.startTime = startTimeGT8L
            healthConnectDataBean.endTime = endTimeGT8L
            allHCTimes++
            val speedData = readSpeedInputParams(healthConnectDataBean.startTime, healthConnectDataBean.endTime)
            val startTime = Instant.ofEpochMilli(startTimeGT8L)
            // The query end is one millisecond past endTimeGT8L, so data at exactly endTimeGT8L is
            // counted.
            val endTime = Instant.ofEpochMilli(endTimeGT8L+1)
            allHCTimes++
            totalStep = getOnlyStepLong(startTimeGT8L, endTimeGT8L+1)
            totalSpeedMilesPerHour = speedData?.inMilesPerHour ?: 0.0
            totalSpeedinMetersPerSecond = speedData?.inMetersPerSecond ?: 0.0
            totalSpeedKilometersPerHour = speedData?.inKilometersPerHour ?: 0.0
            var userInputStepStartTimeCount:Long = 0
            val healthConnectDataBean1 = HealthConnectDataBean()
            healthConnectDataBean1.startTime = startTimeGT8L
            healthConnectDataBean1.endTime = endTimeGT8L
            healthConnectDataBean1.stepAmount = totalStep
            healthConnectDataBean1.caloriesAmount = totalCalories
            // This holds the step total for the whole range before the manual ranges are
            // subtracted. Calories are still 0.0 at this point.
            negativeDateList.add(healthConnectDataBean1)
            allHCTimes++
            val aggregateRequest = AggregateRequest(setOf(
                StepsRecord.COUNT_TOTAL,
                TotalCaloriesBurnedRecord.ENERGY_TOTAL,
                ExerciseSessionRecord.EXERCISE_DURATION_TOTAL,
                ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
                HeartRateRecord.MEASUREMENTS_COUNT,
                HeartRateRecord.BPM_AVG,
                HeartRateRecord.BPM_MIN,
                HeartRateRecord.BPM_MAX,
                DistanceRecord.DISTANCE_TOTAL),
                TimeRangeFilter.between(startTime, endTime))
            logReadRecord(16)
            // If the client is null, every total except steps stays at its initial zero.
            val mapAggregate = healthConnectClient?.aggregate(aggregateRequest)
            if (mapAggregate != null) {
                //步数
                val aggregateCountStep = mapAggregate.get(StepsRecord.COUNT_TOTAL) ?: 0
                //卡路里
                val aggregateCountCalories = (mapAggregate.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.calories ?: 0.0)

                //时长
                healthConnectDataBean.exerciseData = (mapAggregate.get(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL))
                totalActiveTime += (mapAggregate.get(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL))?.toMillis() ?: 0L
                //平均心率
                val aggregateHeartAvg = mapAggregate.get(HeartRateRecord.BPM_AVG) ?: 0
                //心率测量次数
                val aggregateHeartCount = mapAggregate.get(HeartRateRecord.MEASUREMENTS_COUNT) ?: 0
                //最大心率
                val aggregateHeartMax = mapAggregate.get(HeartRateRecord.BPM_MAX) ?: 0
                //最小心率
                val aggregateHeartMin = mapAggregate.get(HeartRateRecord.BPM_MIN) ?: 0
                //距离
                val aggregateDistance = (mapAggregate.get(DistanceRecord.DISTANCE_TOTAL)?.meters) ?: 0.0
                val startTimeGT8L1 = timeStr(startTimeGT8L)
                val endTimeGT8L1 = timeStr(endTimeGT8L)
                val activeTime1 = timeStr(mapAggregate.get(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL)?.toMillis() ?: 0L)

                EvydLog.d2File(tag,
                        "computeAllHealthWithoutInput" + "\u603b\u6570\u636e=" + "\nstartTime=" + startTimeGT8L1 + "\nendTime=" + endTimeGT8L1 + "\nstep="+ totalStep + ",\naggregateCountStep=" + aggregateCountStep + ",\nCalories=" + mapAggregate.get(
                        TotalCaloriesBurnedRecord.ENERGY_TOTAL) + ",\ninCalories=" + mapAggregate.get(
                        TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.calories + "\ninJoules=" + mapAggregate.get(
                        TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.joules + "\ninKilocalories=" + mapAggregate.get(
                        TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.kilocalories + "\ninKilojoules=" + mapAggregate.get(
                        TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.kilojoules + "\nCalories2=" + mapAggregate.get(
                        ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL) + ",\ninCalories2=" + mapAggregate.get(
                        ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.calories + "\ninJoules2=" + mapAggregate.get(
                        ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.joules + "\ninKilocalories2=" + mapAggregate.get(
                        ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.kilocalories + "\ninKilojoules2=" + mapAggregate.get(
                        ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.kilojoules + "\nDistanceRecord=" + mapAggregate.get(
                        DistanceRecord.DISTANCE_TOTAL) + ",\nExerciseSessionRecord=" + activeTime1)
                totalCalories = aggregateCountCalories
                totalHeartAvg = (aggregateHeartAvg)
                totalHeartCount = (aggregateHeartCount)
                totalHeartMax = aggregateHeartMax
                totalHeartMin = aggregateHeartMin
                totalDistance = aggregateDistance
            }



            if (mapNegativeTimeTemp.isNotEmpty()) {
                var removeStep: Long=0
                var removeCalories:Double=0.0
                var removeHeartAvg: Long = 0
                var removeHeartMax: Long = 0
                var removeHeartMin: Long = 0
                var removeHeartCount: Long = 0
                var removeDistance: Double = 0.0
                var removeActiveTime: Long = 0
                //手动的时间需要从统计的时间内减掉
                mapNegativeTimeTemp.forEach { timeRange ->
                    val startTimeLong = timeRange.startTime
                    val endTimeLong = timeRange.endTime
                    allHCTimes++
                        val healthConnectDataBean2 = HealthConnectDataBean()
                        healthConnectDataBean2.startTime = startTimeLong
                        healthConnectDataBean2.endTime = endTimeLong
                        val startTime2 = Instant.ofEpochMilli(startTimeLong)
                        val endTime2 = Instant.ofEpochMilli(endTimeLong)
                        val aggregateRequest2 = AggregateRequest(setOf(StepsRecord.COUNT_TOTAL,
                            TotalCaloriesBurnedRecord.ENERGY_TOTAL,
                            ExerciseSessionRecord.EXERCISE_DURATION_TOTAL,
                            HeartRateRecord.MEASUREMENTS_COUNT,
                            HeartRateRecord.BPM_AVG,
                            HeartRateRecord.BPM_MIN,
                            HeartRateRecord.BPM_MAX,
                            DistanceRecord.DISTANCE_TOTAL),
                            TimeRangeFilter.between(startTime2, endTime2))
                        logReadRecord(17)
                        // If the client is null, this range adds nothing to the amounts removed.
                        val mapAggregate2 = healthConnectClient?.aggregate(aggregateRequest2)
                        if (mapAggregate2 != null) {
                            //步数
                            healthConnectDataBean2.stepAmount = mapAggregate2.get(StepsRecord.COUNT_TOTAL) ?: 0
                            //卡路里
                             healthConnectDataBean2.caloriesAmount = (mapAggregate2.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.calories ?: 0.0)
                            // There is one entry per merged manual range, and it is passed to
                            // negativeDateCallback.
                            dataList.add(healthConnectDataBean2)
                            //步数
                           removeStep +=  (mapAggregate2.get(StepsRecord.COUNT_TOTAL) ?: 0)
                            //卡路里
                            removeCalories += (mapAggregate2.get(TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.calories ?: 0.0)
                            //时长
                            removeActiveTime += (mapAggregate2.get(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL))?.toMillis()
                                ?: 0L
                            //平均心率
                            val aggregateHeartAvg = mapAggregate2.get(HeartRateRecord.BPM_AVG) ?: 0
                            //心率测量次数
                            val aggregateHeartCount =
                                mapAggregate2.get(HeartRateRecord.MEASUREMENTS_COUNT) ?: 0
                            //最大心率
                            val aggregateHeartMax = mapAggregate2.get(HeartRateRecord.BPM_MAX) ?: 0
                            //最小心率
                            val aggregateHeartMin = mapAggregate2.get(HeartRateRecord.BPM_MIN) ?: 0
                            //距离
                            val aggregateDistance =
                                (mapAggregate2.get(DistanceRecord.DISTANCE_TOTAL)?.meters) ?: 0.0

                            removeHeartAvg += (aggregateHeartAvg)
                            removeHeartCount += (aggregateHeartCount)
                            removeHeartMax +=aggregateHeartMax
                            removeHeartMin +=aggregateHeartMin
                            removeDistance += aggregateDistance

                            val startTimeGT8L1 = timeStr(startTimeLong)
                            val endTimeGT8L1 = timeStr(endTimeLong)
                            val activeTime2 = timeStr(mapAggregate2.get(
                                ExerciseSessionRecord.EXERCISE_DURATION_TOTAL)?.toMillis() ?: 0L)
                            EvydLog.d2File(tag,
                                    "computeAllHealthWithoutInput" + "\u624b\u52a8\u7684=" + "\nstartTime=" + startTimeGT8L1 + "\nendTime=" + endTimeGT8L1 + "\nstep="+ mapAggregate2.get(StepsRecord.COUNT_TOTAL) + ",\nCalories=" + mapAggregate2.get(
                                    TotalCaloriesBurnedRecord.ENERGY_TOTAL) + ",\ninCalories=" + mapAggregate2.get(
                                    TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.calories + "\ninJoules=" + mapAggregate2.get(
                                    TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.joules + "\ninKilocalories=" + mapAggregate2.get(
                                    TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.kilocalories + "\ninKilojoules=" + mapAggregate2.get(
                                    TotalCaloriesBurnedRecord.ENERGY_TOTAL)?.kilojoules + "\nCalories2=" + mapAggregate2.get(
                                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL) + ",\ninCalories2=" + mapAggregate2.get(
                                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.calories + "\ninJoules2=" + mapAggregate2.get(
                                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.joules + "\ninKilocalories2=" + mapAggregate2.get(
                                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.kilocalories + "\ninKilojoules2=" + mapAggregate2.get(
                                    ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.kilojoules + "\nDistanceRecord=" + mapAggregate2.get(
                                    DistanceRecord.DISTANCE_TOTAL) + ",\nExerciseSessionRecord=" + activeTime2)
                        }

                }
                // Only steps and calories are reduced by the manual ranges. Heart rate, distance
                // and active time stay as aggregated over the whole range. For example, 10000
                // total steps with 2000 in manual ranges reports 8000 steps and 2000 as
                // userInputStepAmount.
                totalStep -= removeStep
                userInputStepStartTimeCount += removeStep
                totalCalories -= removeCalories
            }
            EvydLog.d2File(tag,
                    "computeAllHealthWithoutInput" + "\u4e0a\u62a5=" + "totalStep=" + totalStep + ",totalCalories=" + totalCalories + ",totalSpeedMilesPerHour=" + totalSpeedMilesPerHour + ",totalSpeedinMetersPerSecond=" + totalSpeedinMetersPerSecond + ",totalSpeedKilometersPerHour=" + totalSpeedKilometersPerHour + ",totalHeartAvg=" + totalHeartAvg + ",totalHeartCount=" + totalHeartCount + ",totalHeartMax=" + totalHeartMax + ",totalHeartMin=" + totalHeartMin + ",totalDistance=" + totalDistance + ","
            )
            // The subtraction above can leave a negative value, so anything not above zero is
            // reported as 0. The same clamp is applied to every field below.
            healthConnectDataBean.stepAmount = (if (totalStep > 0) totalStep else 0)
            healthConnectDataBean.userInputStepAmount = (if (userInputStepStartTimeCount > 0) userInputStepStartTimeCount else 0.toLong())
            healthConnectDataBean.caloriesAmount =
                (if (totalCalories > 0) totalCalories else 0.toDouble())
            healthConnectDataBean.activeTime =
                (if (totalActiveTime > 0) totalActiveTime else 0.toLong())
            val speedDataBean =
                HealthConnectDataBean.SpeedDataBean()
            speedDataBean.inKilometersPerHour =
                (if (totalSpeedKilometersPerHour > 0) totalSpeedKilometersPerHour else 0.toDouble())
            speedDataBean.inMilesPerHour =
                (if (totalSpeedMilesPerHour > 0) totalSpeedMilesPerHour else 0.toDouble())
            speedDataBean.inMetersPerSecond =
                (if (totalSpeedinMetersPerSecond > 0) totalSpeedinMetersPerSecond else 0.toDouble())
            healthConnectDataBean.speedData = speedDataBean
            healthConnectDataBean.distanceData =
                (if (totalDistance > 0) totalDistance else 0.toDouble())
            val heartDataBean =
                HealthConnectDataBean.HeartDataBean()
            heartDataBean.measureCount = (if (totalHeartCount > 0) totalHeartCount else 0.toLong())
            heartDataBean.avg = (if (totalHeartAvg > 0) totalHeartAvg else 0.toLong())
            heartDataBean.min = (if (totalHeartMin > 0) totalHeartMin else 0.toLong())
            heartDataBean.max = (if (totalHeartMax > 0) totalHeartMax else 0.toLong())
            healthConnectDataBean.heartDataBean = heartDataBean
            listener?.requestTimes(allHCTimes)
             listener?.negativeDateCallback(dataList)
            listener?.totalDataCallback(negativeDateList)
            listener?.allMidDataCallback(negativeDateList, dataList, allHCTimes)
        } catch (e: Exception) {
            listener?.limitCallback("计算的="+e.message)
            e.printStackTrace()
        }
        return healthConnectDataBean
    }

    //合并有重叠的时间区间
    private fun doOverlapTimeRange(startEndList: List<TimeFragment>): List<TimeFragment> {
        val resultList = mutableListOf<TimeFragment>()
        var isOverlap = false//定义一个标志 标记区间是否有重叠 有重叠 需要递归调用本方法 找出完美的区间
        // Each range is compared only with the last kept range, so the result is fully merged only
        // when the input is ordered by start time.
        for (currentRange in startEndList) {
            if (resultList.isEmpty()) {
                resultList.add(currentRange)
                continue
            }

            val lastRangeInResultList = resultList.last()

            // Ends here are already one past the last millisecond. A range starting at or after
            // the last kept end is kept separately, so [0,10) and [10,20) stay as two ranges.
            if (currentRange.startTime >= lastRangeInResultList.endTime) {
                resultList.add(currentRange)
                continue
            }
            // A range that lies wholly inside the last kept one adds nothing and is dropped. For
            // example, [2,8) inside [0,10).
            if (lastRangeInResultList.startTime <= currentRange.startTime && lastRangeInResultList.endTime >= currentRange.endTime) {
                continue
            }
            // From here the current range starts inside the last one and ends after it, so the two
            // are replaced by one range from the earlier start to the later end. For example,
            // [0,10) and [5,15) become [0,15).
            resultList.removeAt(resultList.lastIndex)
            resultList.add(
                TimeFragment(
                    lastRangeInResultList.startTime,
                    currentRange.endTime
                )
            )
            isOverlap = true
        }
        // Another pass runs whenever a merge happened. Every merge leaves the list one entry
        // shorter, so the recursion ends, and it stops on a pass with no merge.
        return if (isOverlap) {
            doOverlapTimeRange(resultList)
        } else {
            resultList
        }
    }


    /**
     * 获取 health connect 的体重，时间先转换为GT8时间
     */
    suspend fun getGM8Weight( startTime: Long, endTime: Long): List<WeightRecord>? {
        // Both bounds go through DateUtils.getGT8Time before the read.
        return  readWeightInputsParam(DateUtils.getGT8Time(startTime), DateUtils.getGT8Time(endTime))
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: HealthConnectManager? = null

        /**
         * Synchronized so that two threads cannot each create an instance. The context from the
         * first call is kept and later ones are ignored.
         */
        @Synchronized
        fun getInstance(context: Context): HealthConnectManager {
            if (instance == null) {
                // The application context is stored, so the static instance does not hold an
                // Activity or other short-lived context.
                instance =
                    HealthConnectManager(context.getApplicationContext())
            }
            return instance!!
        }

    }
}
