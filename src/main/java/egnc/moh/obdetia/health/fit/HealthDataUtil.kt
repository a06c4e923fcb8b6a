/*
 * Reads health data for the signed-in Google account from the Fitness History API and turns it
 * into step averages and ActivityTrace records. reportLastAVGMonthSteps reports a per-day step
 * average through a callback. readActivitySummaryDataAsync checks a time range and calls
 * readActivitySummaryData, which collects activity sessions, drops UNKNOWN ones and ones nested in
 * another, then calls readSessionData for each survivor. readSessionData sums distance, steps and
 * calories, keeps user_input data apart and calls readAvgHeart. readSampleData builds one trace
 * for a plain interval, while splitTime and getDayStart give local-day boundaries; callers share
 * the single lazy instance.
 */
package egnc.moh.obdetia.health.fit

import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.GsonUtils
import com.welvolor.log.EvydLog
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessActivities
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.gson.Gson
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.base.web.manager.health.ServiceUtil
import egnc.moh.obdetia.health.HealthSource
import egnc.moh.obdetia.health.model.ActivityTrace
import egnc.moh.obdetia.health.net.HealthProvider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * 使用Fit api获取最近的健康数据
 */
class HealthDataUtil private constructor() {

    /**
     * The callback gets false with -2 when Google Play services are unavailable, -3 without Fit
     * permission and -1 on failure or cancel. Otherwise it gets true with the steps divided by the
     * number of distinct days seen, or 0.
     */
    fun reportLastAVGMonthSteps(callback: (success: Boolean, value: Int) -> Unit) {
        if (!ServiceUtil.isGMSAvailable()) {
            callback(false, -2)
            return
        }
        if (!ServiceUtil.hasHealthPermissionFit()) {
            callback(false, -3)
            return
        }

        val calendar = Calendar.getInstance()

        // The window ends at today's local midnight, so today's partial steps are excluded.
        val now = getDayStart(System.currentTimeMillis())
        calendar.timeInMillis = now

        val endTime = calendar.timeInMillis

        // startTime is 30 calendar days before that midnight; for example, an end of 15 Mar 00:00
        // gives a start of 13 Feb 00:00 in a leap year and 14 Feb 00:00 otherwise.
        calendar.add(Calendar.DATE, -30)

        val startTime = calendar.timeInMillis

        val dateList = mutableListOf<String>()
        // Formats in the default time zone, so a day key is the local calendar day of a timestamp.
        val fmt = SimpleDateFormat("yyyy-MM-dd")
        // Only compares with the last entry, so it counts distinct days only if points arrive in
        // time order; a day seen again out of order is added twice.
        fun split2Day(time: String) {
            if (dateList.isEmpty() || dateList.last() != time) {
                dateList.add(time)
            }
        }

        // The top activity is the context here, while the other reads use the application context.
        Fitness.getHistoryClient(
            ActivityUtils.getTopActivity(),
            ServiceUtil.getGoogleAccount()
        )
            .readData(
                DataReadRequest.Builder().aggregate(
                    DataType.TYPE_STEP_COUNT_DELTA,
                    DataType.AGGREGATE_STEP_COUNT_DELTA
                )
                    .setTimeRange(
                        startTime, endTime,
                        TimeUnit.MILLISECONDS
                    )
                    .bucketByTime(1, TimeUnit.DAYS)
                    .build()
            ).addOnSuccessListener { results ->
                var stepCount = 0
                for (bucket in results.buckets) {
                    // With daily bucketing each bucket covers one day; only the first dataset of
                    // the raw step type is summed.
                    bucket.dataSets.firstOrNull { it.dataType == DataType.TYPE_STEP_COUNT_DELTA }
                        ?.let { dataSet ->
                            dataSet.dataPoints.takeIf { it.isNotEmpty() }?.let { dataPoints ->
                                for (point in dataPoints) {
                                    val stepFieldValue =
                                        point.getValue(Field.FIELD_STEPS).asInt()
                                    val startDate = Calendar.getInstance().also {
                                        it.timeInMillis =
                                            point.getStartTime(TimeUnit.MILLISECONDS)
                                    }
                                    val endDate = Calendar.getInstance().also {
                                        it.timeInMillis =
                                            point.getEndTime(TimeUnit.MILLISECONDS)
                                    }

                                    // Both the start day and the day of the last millisecond are
                                    // recorded, so a point from 23:00 to 01:00 adds two days to
                                    // the divisor.
                                    split2Day(fmt.format(startDate.time))
                                    // max keeps a zero-length point on its start day, because end
                                    // - 1 would fall before its start.
                                    split2Day(fmt.format(Date(max(startDate.timeInMillis, endDate.timeInMillis - 1))))

                                    stepCount += stepFieldValue
                                }
                            }

                        }
                }
                // Returns 0 instead of dividing by an empty day list; days with no step points are
                // not counted in the divisor at all.
                if (stepCount == 0 || dateList.size == 0) {
                    callback(true, 0)
                } else {
                    // Integer division truncates: 1000 steps over 3 days gives 333.
                    stepCount /= dateList.size
                    callback(true, stepCount)
                }
            }
            .addOnFailureListener {
                callback(false, -1)
            }
            .addOnCanceledListener {
                callback(false, -1)
            }
    }

    private val tag = "HealthDataUtil"

    /**
     * 读取活动区间内的采样数据
     */
    suspend fun readActivitySummaryData(
        startTime: Long,
        endTime: Long
    ): ArrayList<ActivityTrace> {
        EvydLog.e2File(tag, "readActivitySummaryData")

        // Returned even when a step fails, so callers get a possibly empty list rather than an
        // exception.
        val activities = arrayListOf<ActivityTrace>()
        try {
            // Bucketing by session yields one bucket per recorded session of at least one second,
            // with its activity segments aggregated.
            val readInitRequest =
                DataReadRequest.Builder()
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .aggregate(DataType.TYPE_ACTIVITY_SEGMENT)
                    .bucketBySession(1, TimeUnit.SECONDS)
                    .build()
            // await suspends until the Task completes; a failed read throws here and lands in the
            // outer catch, which leaves the list empty.
            val dataReadResponse =
                (
                    Fitness.getHistoryClient(EvydEnvironment.getApp(), ServiceUtil.getGoogleAccount())
                        .readData(readInitRequest)
                ).await()

            EvydLog.e2File(tag, "response isSuccess =  ${dataReadResponse.status.isSuccess}")

            val sessionDatas = arrayListOf<SessionData>()
            if (dataReadResponse.status.isSuccess) {
                dataReadResponse.buckets.forEach {
                    // Buckets with no session are skipped.
                    val session = it.session?.let { s -> s } ?: return@forEach

                    val activity = session.activity
                    // An end time of 0 marks a session without an end; it is used only to decide
                    // whether the end time is logged.
                    val endDate = session.getEndTime(TimeUnit.MILLISECONDS)


                    // Builds a log text only; nothing in it feeds the result.
                    val sb = StringBuffer()
                        .apply {
                            append("session = \n")
                            append("activity = ${session.activity} \n")
                            append(" name ${session.name}\n")
                            append(" identifier = ${session.identifier}\n")
                            append(" isOngoing ${session.isOngoing}\n")
                            append("hasActiveTime = ${session.hasActiveTime()}\n")
                            if (session.hasActiveTime()) {
                                append("getActiveTime ${session.getActiveTime(TimeUnit.SECONDS)}\n")

                            }

                            append(
                                "starTime:${Date(
                                    session.getStartTime(
                                        TimeUnit.MILLISECONDS
                                    )
                                ).toLocaleString()}\n"
                            )
                            if (endDate > 0) {
                                append(
                                    "endTime:${Date(
                                        session.getEndTime(
                                            TimeUnit.MILLISECONDS
                                        )
                                    ).toLocaleString()}\n"
                                )
                            }
                        }


                    EvydLog.e2File(tag, listOf(sb))

                    /**
                     * 若不支持的活动类型，直接丢弃
                     */
                    if (activity != FitnessActivities.UNKNOWN) {
                        // The name slot holds the activity type string, active time is in seconds
                        // (0 when absent) and endFlag is true once the session is no longer
                        // ongoing.
                        val sessionEntity = SessionData(
                            session.activity,
                            session.getStartTime(TimeUnit.MILLISECONDS),
                            session.getEndTime(TimeUnit.MILLISECONDS),
                            if (session.hasActiveTime()) session.getActiveTime(TimeUnit.SECONDS) else 0,
                            !session.isOngoing
                        )

                        // Nesting filter: a new session covered by a kept one is dropped, and kept
                        // sessions it covers are removed. With 10:00-11:00 kept, a new 10:15-10:45
                        // is dropped, while a new 09:00-12:00 replaces it. Partial overlaps both
                        // stay, and for equal ranges the first one wins.
                        var isSave = true

                        val tempSessions = arrayListOf<SessionData>()
                        // This loop variable shadows the outer session only inside the loop.
                        for (session in sessionDatas) {
                            if (session.startTime <= sessionEntity.startTime &&
                                session.endTime >= sessionEntity.endTime
                            ) {
                                isSave = false
                                break
                            } else if (sessionEntity.startTime <= session.startTime &&
                                sessionEntity.endTime >= session.endTime
                            ) {
                                /**
                                 * 父活动包含子活动，子活动丢弃
                                 */
                                tempSessions.add(session)
                            }
                        }
                        // Removal happens after the loop so the list is not changed while it is
                        // being iterated.
                        sessionDatas.removeAll(tempSessions)
                        if (isSave) {
                            sessionDatas.add(sessionEntity)
                        }

                    }
                }
            }

            // Each kept session is read separately, and a failure is logged and skipped so one bad
            // session does not drop the others.
            with(sessionDatas) {
                forEach { sessionData ->
                    try {
                        val readSessionDetail = readSessionData(sessionData)
                        activities.add(readSessionDetail)
                    } catch (e: Exception) {
                        EvydLog.d2File(tag, ExceptionUtils.convert(e))
                    }
                }
            }
        } catch (e: Exception) {
            EvydLog.d2File(tag, ExceptionUtils.convert(e))
        }
        EvydLog.e2File(tag, "activitySummaries = ${Gson().toJson(activities)}")
        return activities
    }



    /**
     * Reads daily heart-rate summaries and averages their per-day means with equal weight,
     * whatever the sample counts. enableServerQueries lets the read include server-side data. Any
     * Throwable is logged and reported, and 0 is returned.
     */
    private suspend fun readAvgHeart(startTime: Long, endTime: Long): Long {
        try {
            // 历史采样数据的读取请求 , 聚合粒度为1天
            val dataReadResponse =
                (
                    Fitness.getHistoryClient(EvydEnvironment.getApp(), ServiceUtil.getGoogleAccount())
                        .readData(
                            DataReadRequest.Builder()
                                .aggregate(
                                    DataType.TYPE_HEART_RATE_BPM,
                                    DataType.AGGREGATE_HEART_RATE_SUMMARY
                                )
                                .bucketByTime(1, TimeUnit.DAYS)
                                .setTimeRange(
                                    startTime, endTime,
                                    TimeUnit.MILLISECONDS
                                )
                                .enableServerQueries()
                                .build()
                        )
                ).await()
            // For example, daily averages of 70 and 80 give 75 even if one day had far more
            // samples.
            val mutableListOf = mutableListOf<Float>()
            dataReadResponse.buckets.forEach { b ->
                mutableListOf.addAll(
                    b.getDataSet(DataType.AGGREGATE_HEART_RATE_SUMMARY)?.dataPoints?.map {
                        it.getValue(
                            Field.FIELD_AVERAGE
                        ).asFloat()
                    } ?: listOf()
                )
            }
            // The sum check avoids averaging an empty list, which would give NaN; Math.round then
            // gives a Long.
            val heartAvg =
                if (mutableListOf.sum() > 0) mutableListOf.average() else 0.0
            EvydLog.d2File(tag, "heartAvg------> $heartAvg")
            return Math.round(heartAvg)
        } catch (e: Throwable) {
            EvydLog.d2File(tag, ExceptionUtils.convert(e))
            LogReportUtils.getInstance().addDefaultLog(
                "reportHealthData", mutableMapOf(),
                mutableMapOf("type" to "exception", "detail" to ExceptionUtils.convert(e))
            )
        }
        return 0
    }

    /**
     * Builds one ActivityTrace from the calories, step and distance points inside the session. An
     * open session with endTime 0 is read up to the current time, while the heart-rate read and
     * the trace keep the stored end time.
     */
    private  suspend fun readSessionData(session: SessionData): ActivityTrace {

        val response = (
            Fitness.getHistoryClient(EvydEnvironment.getApp(), ServiceUtil.getGoogleAccount())
                .readData(
                    DataReadRequest.Builder()
                        .read(DataType.TYPE_CALORIES_EXPENDED)
                        .read(DataType.TYPE_STEP_COUNT_DELTA)
                        .apply {
                            read(DataType.TYPE_DISTANCE_DELTA)
                        }
                        .bucketByActivityType(1, TimeUnit.SECONDS)
                        .setTimeRange(
                            session.startTime,
                            if (session.endTime > 0) session.endTime else System.currentTimeMillis(),
                            TimeUnit.MILLISECONDS
                        )
                        .build()

                )
        ).await()
        var step = 0
        var totalUserInputStep = 0

        var totalCalories = 0.0
        var totalUserCalories = 0.0
        var distance = 0.0
        // Distance is summed from every source, including user input.
        response.buckets.forEach { b ->
            distance += b.getDataSet(DataType.TYPE_DISTANCE_DELTA)?.dataPoints?.fold(
                0.0,
                { a, b ->
                    a + b.getValue(Field.FIELD_DISTANCE).asFloat().toDouble()
                }) ?: 0.0

            // Points whose original stream name contains user_input are left out of step and
            // summed into totalUserInputStep: 500 sensor steps plus 200 entered steps give step
            // 500 and totalUserInputStep 200.
            step += b.getDataSet(DataType.TYPE_STEP_COUNT_DELTA)?.dataPoints?.fold(
                0,
                { a, b ->

                    val originName = b.originalDataSource.streamName
                    val value = b.getValue(Field.FIELD_STEPS).asInt()
                    val s = "steps: originStreamName:$originName ${b.originalDataSource.appPackageName} point = $value time: ${b.getStartTime(
                        TimeUnit.MILLISECONDS
                    )} -  ${b.getEndTime(
                        TimeUnit.MILLISECONDS
                    )}\n source:${b.dataSource.streamName} ${b.dataSource.appPackageName}"
                    EvydLog.d2File(tag, s)
                    var otherValue = value
                    originName?.run {
                        if (contains("user_input")) {
                            otherValue = 0
                            totalUserInputStep += value

                        }
                    }

                    (a + otherValue)
                }) ?: 0


            // Calories follow the same split: user_input values go to totalUserCalories and count
            // as 0 in totalCalories.
            totalCalories += b.getDataSet(DataType.TYPE_CALORIES_EXPENDED)?.dataPoints?.fold(
                0.0
            ) { a, b ->

                val originName = b.originalDataSource.streamName
                var value = b.getValue(Field.FIELD_CALORIES).asFloat().toDouble()
                val s = "calories:originStreamName:$originName  ${b.originalDataSource.appPackageName} point = $value time: ${b.getStartTime(
                    TimeUnit.MILLISECONDS
                )} -  ${b.getEndTime(
                    TimeUnit.MILLISECONDS
                )}\n source:${b.dataSource.streamName} ${b.dataSource.appPackageName}"

                EvydLog.d2File(tag, s)
                originName?.run {
                    if (contains("user_input")) {
                        totalUserCalories += value
                        value = 0.0
                    }
                }


                (a + value)
            } ?: 0.0
        }

        // A report is sent only when a session contains user-entered steps or calories.
        if (totalUserInputStep > 0 || totalUserCalories > 0) {
            HealthProvider.getInstance().logReport(
                mapOf(
                    "userInputStep" to totalUserInputStep,
                    "steps" to step,
                    "userInputCalories" to (totalUserCalories * 1000).toLong(),
                    "calories" to totalCalories,
                    "startTime" to session.startTime,
                    "endTime" to session.endTime
                )
            )
        }
        val heartRate = readAvgHeart(session.startTime, session.endTime)
        StringBuffer()
            .append(" distance =$distance,")
            .append(" userInputCalories =${(totalUserCalories * 1000).toLong()},")
            .append(" calories =$totalCalories,")
            .append(" steps=$step,")
            .append(" userInputStep=$totalUserInputStep,")
            .append(" heartAvg=$heartRate")
            .append(" starTime=${Date(session.startTime)}")
            .append(" endTime=${Date(session.endTime)}").let {
                EvydLog.e2File(tag, "session detail == $it")
            }

        val endTime = session.endTime
        val startTime = session.startTime
        // Whole seconds of the stored span, used only when the session had no active time.
        val seconds = (endTime - startTime) / 1000


        // Calories are multiplied by 1000 and truncated, so 12.3456 gives 12345; distance is
        // truncated to whole meters. Type and name both carry the activity string, and uniqueId is
        // the start time, so sessions sharing a start time share an id.
        return ActivityTrace(
            startTs = startTime,
            endTs = endTime,
            type = session.name,
            name = session.name,
            steps = step.toLong(),
            distance = distance.toLong(),
            calories = (totalCalories * 1000).toLong(),
            heartRate = heartRate,
            uniqueId = session.startTime.toString(),
            userInputCaloreis = (totalUserCalories * 1000).toLong(),
            userInputSteps = totalUserInputStep,
            activeTime = if (session.activeTime > 0) {
                session.activeTime
            } else {
                seconds
            },
            endFlag = session.endFlag
        )
    }

    /**
     * Holds one session between filtering and the detail read: times in epoch milliseconds,
     * activeTime in seconds, name being the activity type string.
     */
    data class SessionData(
        val name: String,
        val startTime: Long,
        val endTime: Long,
        val activeTime: Long,
        val endFlag: Boolean
    )

    val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    companion object {
        @JvmStatic
        @get:JvmName("instance")
        val instance: HealthDataUtil by lazy {
            HealthDataUtil()
        }
        @JvmStatic fun getInstance() = instance
    }

    /**
     * 读取一段活动采样数据
     * @param startTime Long 开始时间
     * @param endTime Long 结束时间
     */
    suspend fun readActivitySummaryDataAsync(startTime: Long, endTime: Long): List<ActivityTrace>? {
        // Returns null for non-positive, empty or reversed ranges and when an exception escapes;
        // otherwise returns a list that may be empty.
        if (startTime <= 0 || endTime <= 0 || startTime >= endTime) {
            return null
        }
        try {
            EvydLog.d2File(
                tag,
                "readActivitySummaryDataAsync  ${Date(startTime).toLocaleString()} to ${Date(endTime).toLocaleString()}"
            )
            val activitys = arrayListOf<ActivityTrace>()

            EvydLog.d2File(
                tag,
                "readActivitySummaryDataAsync range   ${Date(startTime).toLocaleString()} to ${Date(
                    endTime
                ).toLocaleString()}"
            )
            /**
             * 获取活动片段
             */
            val activitySummaries = readActivitySummaryData(startTime, endTime)
            activitys.addAll(activitySummaries)

            /**
             * 返回活动详情
             */
            EvydLog.d2File(tag, "result     ${GsonUtils.toJson(activitys)}")
            return  activitys
        } catch (e: Exception) {
            e.printStackTrace()
            HealthProvider.getInstance()
                .logReport(mapOf("name" to "readActivitySummaryDataAsync", "exception" to ExceptionUtils.convert(e)))

            EvydLog.w2File(tag, e)
        }
        return null
    }

    /**
     * 按天拆分时间段
     */
    fun splitTime(startTime: Long, endTime: Long): ArrayList<TimeFragment> {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = startTime
        val segements: ArrayList<TimeFragment> = arrayListOf()

        var startT = startTime

        // When startTime is not before endTime the list stays empty.
        while (startT < endTime) {
            calendar.add(Calendar.DATE, 1)

            val dayStart = getDayStart(calendar.timeInMillis)
            var endT = dayStart.coerceAtMost(endTime)
            // Inner fragments end one millisecond before midnight so the next one starts exactly
            // at midnight; the last fragment ends at endTime itself, even when that falls on a
            // midnight.
            if (endT != endTime) {
                endT--
            }
            segements.add(TimeFragment(startT, endT))
            startT = endT + 1
        }
        return segements
    }

    /**
     * 获取当前毫秒数当天凌晨
     */
    fun getDayStart(timestamp: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0

        return calendar.timeInMillis
    }

    /**
     * 读取一个区间的数据
     */
    suspend fun readSampleData(startTime: Long, endTime: Long, source: HealthSource): ActivityTrace? {

        /**
         * 先检查是否有权限
         */
        EvydLog.d2File(
            tag,
            "reportHealthData readSampleData  $startTime - $endTime permission = ${ServiceUtil.hasHealthPermission()}"
        )

        if (!ServiceUtil.hasHealthPermission()) {
            /**
             * 未经授权，跳过
             */
            HealthProvider.getInstance().logReport(mapOf("name" to "readSampleData", "permission" to false))
            return null
        }

        val logKv = mutableMapOf<String, Any>()

        try {
            val response = (
                Fitness.getHistoryClient(EvydEnvironment.getApp(), ServiceUtil.getGoogleAccount())
                    .readData(
                        DataReadRequest.Builder()
                            .read(DataType.TYPE_CALORIES_EXPENDED)
                            .read(DataType.TYPE_STEP_COUNT_DELTA)
                            .apply {
                                // Raw heart-rate samples are read here, unlike readAvgHeart, which
                                // reads daily summaries.
                                read(DataType.TYPE_DISTANCE_DELTA)
                                read(DataType.TYPE_HEART_RATE_BPM)
                            }
                            .bucketByActivityType(1, TimeUnit.SECONDS)
                            .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                            .build()
                    )
            ).await()

            var caloriesValue = 0.0
            var distance: Double = 0.0

            val heartRates = arrayListOf<Float>()
            val out = StringBuffer()

            logKv["response"] = response.status.isSuccess
            response.buckets.forEach { b ->
                distance += b.getDataSet(DataType.TYPE_DISTANCE_DELTA)?.dataPoints?.fold(
                    0.0,
                    { a, b ->
                        a + b.getValue(Field.FIELD_DISTANCE).asFloat().toDouble()
                    }) ?: 0.0
                // User_input calories count as 0, and their log lines are collected in out for one
                // report; the trace still carries userInputCaloreis as 0.
                caloriesValue += b.getDataSet(DataType.TYPE_CALORIES_EXPENDED)?.dataPoints?.fold(
                    0.0
                ) { a, b ->

                    val originName = b.originalDataSource.streamName
                    var value = b.getValue(Field.FIELD_CALORIES).asFloat().toDouble()
                    val s = "calories:originStreamName:$originName  ${b.originalDataSource.appPackageName} point = $value time: ${b.getStartTime(
                        TimeUnit.MILLISECONDS
                    )} -  ${b.getEndTime(
                        TimeUnit.MILLISECONDS
                    )}\n source:${b.dataSource.streamName} ${b.dataSource.appPackageName}"
                    EvydLog.d2File(tag, s)
                    originName?.run {
                        if (contains("user_input")) {
                            value = 0.0
                            out.append(s)
                            out.append("\n")
                        }
                    }


                    (a + value)
                } ?: 0.0
                val points: List<Float> =
                    b.getDataSet(DataType.TYPE_HEART_RATE_BPM)?.dataPoints?.map {
                        it.getValue(
                            Field.FIELD_BPM
                        ).asFloat()
                    } ?: listOf()
                heartRates.addAll(points)
            }

            // Averages every raw sample, so intervals with more samples weigh more; an empty list
            // gives 0.
            val heartAvg =
                if (heartRates.sum() > 0) Math.round(heartRates.average()) else 0L

            if (out.isNotEmpty()) {
                HealthProvider.getInstance().logReport(mapOf("userInput" to out.toString()))
            }

            // Steps come from FitnessSteps rather than this response; user-entered steps are
            // subtracted and the result clamped at 0, so 1200 total with 300 entered gives 900,
            // and 100 with 300 gives 0.
            val readSteps = FitnessSteps.getInstance()
                .readStepsFilterUserInput(startTime, endTime, false, source)

            val steps = readSteps.step - readSteps.userInputStep
            val step = max(0, steps)
            // Scaled by 1000 and truncated, the same as in readSessionData.
            val calories = (caloriesValue * 1000).toLong()
            logKv["steps"] = step
            logKv["calories"] = calories
            logKv["origin_calories"] = caloriesValue
            logKv["startTime"] = startTime
            logKv["endTime"] = endTime

            val out2 = GsonUtils.toJson(logKv)

            EvydLog.d2File(tag, out2)

            // The full log map is reported when either steps or calories come out as 0.
            if (step == 0 || calories == 0L) {
                HealthProvider.getInstance().logReport(logKv)
            }

            // activeTime is the whole interval in seconds, and type, name and endFlag are null
            // because the trace belongs to no session.
            return ActivityTrace(
                uniqueId = startTime.toString(),
                startTs = startTime,
                endTs = endTime,
                type = null,
                name = null,
                steps = step.toLong(),
                distance = distance.toLong(),
                calories = calories,
                heartRate = heartAvg,
                userInputCaloreis = 0L,
                userInputSteps = readSteps.userInputStep,
                activeTime = (endTime - startTime)/1000,
                endFlag = null
            )
        } catch (e: Throwable) {
            e.printStackTrace()
            LogReportUtils.getInstance().addDefaultLog(
                "reportHealthData", mutableMapOf(),
                mutableMapOf("type" to "readSampleData-exception", "detail" to ExceptionUtils.convert(e))
            )
        }
        return null
    }
}
