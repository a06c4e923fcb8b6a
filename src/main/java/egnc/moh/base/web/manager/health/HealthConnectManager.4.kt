package egnc.moh.base.web.manager.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SpeedRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.welvolor.log.EvydLog
import com.jeremyliao.liveeventbus.utils.AppUtils
import egnc.moh.base.utils.DateUtils
import egnc.moh.base.web.bean.HealthConnectDataBean
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale

/**
 * Android Health Connect 数据管理器
 */
class HealthConnectManager private constructor(private val context: Context) {

    private var allHCTimes = 0L
    /**
     * When this is null, every aggregate call below yields null. Non-input sessions are then
     * dropped, and input sessions keep only times and speed.
     */
    private var healthConnectClient: HealthConnectClient? = null
    private val tag: String = this.javaClass.simpleName

    companion object {

        /** 所有需要的HealthConnect权限集合 */
        private val permissions = setOf(
            HealthPermission.getReadPermission(StepsRecord::class),
            HealthPermission.getWritePermission(StepsRecord::class),
            HealthPermission.getReadPermission(HeartRateRecord::class),
            HealthPermission.getWritePermission(HeartRateRecord::class),
            HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
            HealthPermission.getWritePermission(ActiveCaloriesBurnedRecord::class),
            HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class),
            HealthPermission.getWritePermission(TotalCaloriesBurnedRecord::class),
            HealthPermission.getReadPermission(DistanceRecord::class),
            HealthPermission.getWritePermission(DistanceRecord::class),
            HealthPermission.getReadPermission(SpeedRecord::class),
            HealthPermission.getWritePermission(SpeedRecord::class),
            HealthPermission.getReadPermission(ExerciseSessionRecord::class),
        )

        /**
         * Returns read and write permissions for six record types, and read-only access for
         * exercise sessions.
         */
        fun getPermissions(): Set<String> {
            return permissions
        }

        @Volatile
        private var instance: HealthConnectManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): HealthConnectManager {
            if (instance == null) {
                instance = HealthConnectManager(context.applicationContext)
            }
            return instance!!
        }
    }


    /**
     * 合并计算有用户输入以及无用户输入的活动数据
     * 按记录方式区分是否为用户输入，分别读取速度与聚合数据，并通过监听回调结果
     */

    suspend fun combineExerciseAndOtherWithoutUserInput(
        start: Long,
        end: Long,
        listener: HCLimitErrorListener?,
    ): List<HealthConnectDataBean> {
        try {
            // When the app is in the background this returns an empty list without counting a
            // request or invoking any listener callback.
            if (!AppUtils.isAppForeground()) {
                return mutableListOf()
            }
            // allHCTimes is an instance field on the singleton and is never reset. It grows by one
            // for the session read plus one per session, so a call that finds 3 sessions adds 4 to
            // the running total. requestTimes receives that total.
            allHCTimes++
            val listExercise = object : ExerciseResultListener {
                override fun limitCallback(msg: String?) {
                    listener?.limitCallback(msg)
                }
            }
            val mListExercise =
                readExerciseInputsParam(
                    start = start,
                    end = end,
                    listener = listExercise
                )
            val mListExerciseData = mutableListOf<HealthConnectDataBean>()
            for (item in mListExercise) {
                val healthConnectActiveDataBean = HealthConnectDataBean()
                val mst = DateUtils.timeToDataStr(item.startTime.toEpochMilli())
                val med = DateUtils.timeToDataStr(item.endTime.toEpochMilli())
                healthConnectActiveDataBean.startTime = item.startTime.toEpochMilli()
                healthConnectActiveDataBean.endTime = item.endTime.toEpochMilli()
                // Duration in milliseconds. A 30-minute session gives 1,800,000.
                healthConnectActiveDataBean.activeTime =
                    item.endTime.toEpochMilli() - item.startTime.toEpochMilli()
                healthConnectActiveDataBean.activityType = item.exerciseType
                // Sessions with an unknown recording method count as user input together with
                // manual entries. Only actively or automatically recorded sessions take the
                // non-input branch.
                healthConnectActiveDataBean.isUserInput =
                    item.metadata.recordingMethod == Metadata.RECORDING_METHOD_UNKNOWN ||
                    item.metadata.recordingMethod == Metadata.RECORDING_METHOD_MANUAL_ENTRY
                mListExerciseData.add(healthConnectActiveDataBean)
            }
            val mListDataNoUserInput = mutableListOf<HealthConnectDataBean>()
            val mListUserInput = mutableListOf<HealthConnectDataBean>()
            val allListBean = mutableListOf<HealthConnectDataBean>()

            //逐条读取每个活动的速度与聚合数据
            for (item in mListExerciseData) {
                allHCTimes++
                if (!item.isUserInput) {//当前是无用户输入的数据，需要计算的数据
                    val healthConnectActiveDataBean = HealthConnectDataBean()
                    healthConnectActiveDataBean.isUserInput = false
                    val speedInputsParam = readSpeedInputParams(
                        start = item.startTime!!,
                        end = item.endTime!!
                    )

                    val speedDataBean = HealthConnectDataBean.SpeedDataBean()
                    // Each speed unit falls back to 0.0 when no speed data is returned for the
                    // window.
                    speedDataBean.inKilometersPerHour =
                        speedInputsParam?.inKilometersPerHour ?: 0.0
                    speedDataBean.inMilesPerHour = speedInputsParam?.inMilesPerHour ?: 0.0
                    speedDataBean.inMetersPerSecond = speedInputsParam?.inMetersPerSecond ?: 0.0
                    healthConnectActiveDataBean.speedData = speedDataBean

                    healthConnectActiveDataBean.startTime = item.startTime
                    healthConnectActiveDataBean.endTime = item.endTime
                    // startTime and endTime were always set from non-null Instants in the first
                    // loop, so these !! cannot throw here.
                    healthConnectActiveDataBean.activeTime = item.endTime!! - item.startTime!!
                    healthConnectActiveDataBean.name = item.name
                    healthConnectActiveDataBean.activityType = item.activityType
                    val startInstant = Instant.ofEpochMilli(item.startTime!!)
                    val endInstant = Instant.ofEpochMilli(item.endTime!!)
                    // setOf keeps one copy of the repeated MEASUREMENTS_COUNT entry, so ten
                    // distinct metrics are requested.
                    val mDataAggMap = setOf(
                        StepsRecord.COUNT_TOTAL,// 单位：步
                        TotalCaloriesBurnedRecord.ENERGY_TOTAL,// 单位：千焦耳或千卡（kilocalories）
                        ExerciseSessionRecord.EXERCISE_DURATION_TOTAL, // 运动时长
                        ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,// 单位：千焦耳或千卡（kilocalories）
                        HeartRateRecord.MEASUREMENTS_COUNT,// 单位：测量次数
                        DistanceRecord.DISTANCE_TOTAL,// 距离 meters：米
                        HeartRateRecord.MEASUREMENTS_COUNT,// 单位：测量次数
                        HeartRateRecord.BPM_AVG,// 速率平均，单位：次/分
                        HeartRateRecord.BPM_MAX,// 最大值，单位：次/分
                        HeartRateRecord.BPM_MIN,// 最小值，单位：次/分
                    )
                    // 创建聚合请求并指定条件
                    val aggregationRequest = AggregateRequest(
                        metrics = mDataAggMap,
                        timeRangeFilter = TimeRangeFilter.between(startInstant, endInstant)
                    )
                    // 执行聚合操作
                    val aggregationResult = healthConnectClient?.aggregate(aggregationRequest)
                    logReadRecord(11)
                    //查询当时无用户输入数据的信息
                    if (aggregationResult != null) {
                        healthConnectActiveDataBean.stepAmount =
                            aggregationResult[StepsRecord.COUNT_TOTAL] ?: 0L
                        // inCalories gives small calories, not kilocalories: 250 kcal is stored as
                        // 250000.0.
                        healthConnectActiveDataBean.caloriesAmount =
                            aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inCalories
                                ?: 0.0

                        // Distance is kept in meters. A 5 km run is stored as 5000.0.
                        healthConnectActiveDataBean.distanceData =
                            aggregationResult[DistanceRecord.DISTANCE_TOTAL]?.inMeters ?: 0.0

                        val heartDataBean = HealthConnectDataBean.HeartDataBean()
                        heartDataBean.measureCount =
                            aggregationResult[HeartRateRecord.MEASUREMENTS_COUNT] ?: 0L
                        // Heart-rate values are absent when the window has no samples, and they
                        // are then stored as 0 rather than left null.
                        heartDataBean.avg = aggregationResult[HeartRateRecord.BPM_AVG] ?: 0L
                        heartDataBean.min = aggregationResult[HeartRateRecord.BPM_MIN] ?: 0L
                        heartDataBean.max = aggregationResult[HeartRateRecord.BPM_MAX] ?: 0L
                        healthConnectActiveDataBean.heartDataBean = heartDataBean
                        val mst = DateUtils.timeToDataStr(item.startTime!!)
                        val med = DateUtils.timeToDataStr(item.endTime!!)
                        EvydLog.d2File(
                            tag,
                            "非输入的活动\n" +
                                    "healthConnectActiveDataBean=${item.name}\n" +
                                    "healthConnectActiveDataBean=${mst}\n" +
                                    "healthConnectActiveDataBean=${med}\n" +
                                    "step=${aggregationResult[StepsRecord.COUNT_TOTAL]},\n" +
                                    "Calories=${aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]},\n" +
                                    "inCalories=${aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inCalories}\n" +
                                    "inJoules=${aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inJoules}\n" +
                                    "inKilocalories=${aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilocalories}\n" +
                                    "inKilojoules=${aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilojoules}\n" +
                                    "DistanceRecord=${aggregationResult[DistanceRecord.DISTANCE_TOTAL]},\n" +
                                    "ExerciseSessionRecord=${aggregationResult[ExerciseSessionRecord.EXERCISE_DURATION_TOTAL]}"
                        )

                        // Only reached when the aggregate returned a result, so a non-input
                        // session whose aggregate is null is left out of every list returned or
                        // passed back.
                        mListDataNoUserInput.add(healthConnectActiveDataBean)
                    }
                } else {
                    //是有用户输入的数据
                    val healthConnectActiveDataBean = HealthConnectDataBean()
                    healthConnectActiveDataBean.isUserInput = true
                    // Only in this branch is the speed window extended 1 ms past the session end.
                    // The aggregate below still uses the exact end instant.
                    val speedInputsParam = readSpeedInputParams(
                        start = item.startTime!!,
                        end = item.endTime!! + 1L
                    )
                    val speedDataBean = HealthConnectDataBean.SpeedDataBean()
                    speedDataBean.inKilometersPerHour =
                        speedInputsParam?.inKilometersPerHour ?: 0.0
                    speedDataBean.inMilesPerHour = speedInputsParam?.inMilesPerHour ?: 0.0
                    speedDataBean.inMetersPerSecond = speedInputsParam?.inMetersPerSecond ?: 0.0
                    healthConnectActiveDataBean.speedData = speedDataBean
                    val startInstant = Instant.ofEpochMilli(item.startTime)
                    val endInstant = Instant.ofEpochMilli(item.endTime)
                    healthConnectActiveDataBean.startTime = item.startTime
                    healthConnectActiveDataBean.endTime = item.endTime
                    healthConnectActiveDataBean.name = item.name
                    healthConnectActiveDataBean.activeTime = item.endTime!! - item.startTime!!
                    val mDataAggMap = setOf(
                        StepsRecord.COUNT_TOTAL,// 单位：步
                        TotalCaloriesBurnedRecord.ENERGY_TOTAL,// 单位：千焦耳或千卡（kilocalories）
                        ExerciseSessionRecord.EXERCISE_DURATION_TOTAL, // 运动时长
                        ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,// 单位：千焦耳或千卡（kilocalories）
                        DistanceRecord.DISTANCE_TOTAL,// 距离 meters：米
                        HeartRateRecord.MEASUREMENTS_COUNT,// 单位：测量次数
                        HeartRateRecord.BPM_AVG,// 速率平均，单位：次/分
                        HeartRateRecord.BPM_MAX,// 最大值，单位：次/分
                        HeartRateRecord.BPM_MIN,// 最小值，单位：次/分
                    )
                    // 创建聚合请求并指定条件
                    val aggregationRequest = AggregateRequest(
                        metrics = mDataAggMap,
                        timeRangeFilter = TimeRangeFilter.between(startInstant, endInstant)
                    )
                    // 执行聚合操作
                    val aggregationResult = healthConnectClient?.aggregate(aggregationRequest)
                    logReadRecord(12)
                    //查询当时有用户输入数据的信息
                    if (aggregationResult != null) {
                        val mst = DateUtils.timeToDataStr(item.startTime!!)
                        val med = DateUtils.timeToDataStr(item.endTime!!)
                        // For user-entered sessions the step count is always reported as 0, even
                        // though COUNT_TOTAL is requested and logged below; only calories,
                        // distance and heart data come from the aggregate.
                        healthConnectActiveDataBean.stepAmount = 0
                        healthConnectActiveDataBean.caloriesAmount =
                            aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inCalories
                                ?: 0.0

                        healthConnectActiveDataBean.distanceData =
                            aggregationResult[DistanceRecord.DISTANCE_TOTAL]?.inMeters ?: 0.0

                        val heartDataBean = HealthConnectDataBean.HeartDataBean()
                        heartDataBean.measureCount =
                            aggregationResult[HeartRateRecord.MEASUREMENTS_COUNT] ?: 0L
                        heartDataBean.avg = aggregationResult[HeartRateRecord.BPM_AVG] ?: 0L
                        heartDataBean.min = aggregationResult[HeartRateRecord.BPM_MIN] ?: 0L
                        heartDataBean.max = aggregationResult[HeartRateRecord.BPM_MAX] ?: 0L
                        healthConnectActiveDataBean.heartDataBean = heartDataBean
                        EvydLog.d2File(
                            tag,
                            "输入的活动\n" +
                                    "healthConnectActiveDataBean=${item.name}\n" +
                                    "healthConnectActiveDataBean=${mst}\n" +
                                    "healthConnectActiveDataBean=${med}\n" +
                                    "step=${aggregationResult[StepsRecord.COUNT_TOTAL]},\n" +
                                    "Calories=${aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]},\n" +
                                    "inCalories=${aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inCalories}\n" +
                                    "inJoules=${aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inJoules}\n" +
                                    "inKilocalories=${aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilocalories}\n" +
                                    "inKilojoules=${aggregationResult[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.inKilojoules}\n" +
                                    "DistanceRecord=${aggregationResult[DistanceRecord.DISTANCE_TOTAL]},\n" +
                                    "ExerciseSessionRecord=${aggregationResult[ExerciseSessionRecord.EXERCISE_DURATION_TOTAL]}"
                        )
                    }

                    // This is added even when aggregationResult is null, so an input session keeps
                    // its times and speed. A non-input session in the same case is dropped (see
                    // line 198).
                    mListUserInput.add(healthConnectActiveDataBean)
                }
            }

            // Input sessions come first in the returned list, followed by non-input ones. Within
            // each group the order of the session read is kept.
            allListBean.clear()
            allListBean.addAll(mListUserInput)
            allListBean.addAll(mListDataNoUserInput)
            for (item in allListBean) {
                EvydLog.d2File(
                    tag,
                    "上传的所有活动内容\n" +
                            "名字=${item.name}\n" +
                            "开始时间=${
                                timeStr(item.startTime!!)
                            }\n" +
                            "结束时间=${
                                timeStr(item.endTime!!)
                            }\n" +
                            "是否是用户输入=${item.isUserInput}\n" +
                            "step=${item.stepAmount},\n" +
                            "Calories=${item.caloriesAmount},"
                )
            }
            listener?.requestTimes(allHCTimes = allHCTimes)
            // totalDataCallback receives the first-pass beans, which hold only times, type and the
            // input flag, not the aggregated values. negativeDateCallback receives only the
            // user-input beans.
            listener?.totalDataCallback(mListExerciseData)
            listener?.negativeDateCallback(mListUserInput)
            listener?.allMidDataCallback(mListExerciseData, mListUserInput, allHCTimes)
            return allListBean
        } catch (e: Exception) {
            listener?.limitCallback("计算异常=${e.message}")
            e.printStackTrace()
            return mutableListOf()
        }
    }

}

//时间戳转成的日期格式
fun timeStr(timestamp: Long): String? {
    val date = Date(timestamp)
    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    return sdf.format(date)
}
