/*
 * Reads sessions and step counts from the Google Fit history client and turns them into step
 * totals for time ranges clipped to a requested window. getUserInputList is the entry point. It
 * lists Google Fit app sessions over the window widened by a day on each side and keeps those that
 * overlap the window. It then reads their steps through FitnessSteps, merges overlapping ranges
 * with doOverlapTimeRange, and pro-rates ranges that cross the window's edges.
 * readDataBySessionTime runs only outside the Product environment, and its per-session breakdown
 * goes to the log file.
 */
package egnc.moh.obdetia.health.fit

import com.welvolor.log.EvydLog
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest

import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.web.manager.health.ServiceUtil

import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

class FitSessionManager {
    private val TAG = "FitSessionManager"
    /**
     * Step-count deltas from the derived estimated_steps stream of the Google Play services
     * package; readDataBySessionTime aggregates this source, not the bare data type.
     */
    private val datasource =
        DataSource.Builder().setAppPackageName("com.google.android.gms").setDataType(
            DataType.TYPE_STEP_COUNT_DELTA).setType(DataSource.TYPE_DERIVED)
            .setStreamName("estimated_steps").build()


    /**
     * Builds one bucket per session in the range and returns a SessionInfo for each session
     * recorded by the Google Fit app, with its name, times, active seconds, completion flag and
     * identifier.
     */
    private suspend  fun readSessionList(
        startTime: Long,
        endTime: Long,
        isServerQuery : Boolean = false,
    ): List<SessionInfo> {
        val dataReadRequest = DataReadRequest.Builder().apply {
            setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
            aggregate(DataType.TYPE_ACTIVITY_SEGMENT)
            // Sessions shorter than one second produce no bucket.
            bucketBySession(1, TimeUnit.SECONDS)
            if (isServerQuery) enableServerQueries()
        }.build()

        val result = Fitness.getHistoryClient(EvydEnvironment.getApp(), ServiceUtil.getGoogleAccount()).readData(dataReadRequest).await()

        val sessionList = mutableListOf<SessionInfo>()

        // A failed read yields an empty list, not an exception from this method.
        if (result.status.isSuccess ) {
            result.buckets.forEach {bucket->
                bucket.session?.let {
                    val appId = it.appPackageName
                    val id = it.identifier
                    val name = it.name
                    val type = it.activity
                    val showStart =
                        "[$name|$type]${Date(it.getStartTime(TimeUnit.MILLISECONDS))}(${it.getStartTime(TimeUnit.MILLISECONDS)}) to ${Date(it.getEndTime(TimeUnit.MILLISECONDS))}(${it.getEndTime(TimeUnit.MILLISECONDS)})"
                    EvydLog.d2File(TAG, "$showStart id $id")
                    // Sessions from any other package are logged but dropped.
                    if (appId == "com.google.android.apps.fitness") {
                        // Sessions whose identifier contains their own activity name are skipped;
                        // readDataBySessionTime applies the same rule.
                        if (id.contains(it.activity)) {
                            return@forEach
                        }
                        sessionList.add(
                            SessionInfo(
                                it.activity,
                                it.getStartTime(TimeUnit.MILLISECONDS),
                                it.getEndTime(TimeUnit.MILLISECONDS),
                                if (it.hasActiveTime()) it.getActiveTime(TimeUnit.SECONDS) else 0,
                                !it.isOngoing, it.identifier
                            )
                        )
                    }
                }
            }
        }
        return sessionList
    }

    /**
     * 根据传入的时间区间读取步数数据
     */
    private suspend fun readDataBySessionTime(
        startTime: Long,
        endTime: Long,
        isServerQuery : Boolean = false,
    ): List<SessionStep> {
        EvydLog.d2File(TAG, "readDataBySessionTime  ${Date(startTime)} to  ${Date(endTime)}")
        val dataReadRequest = DataReadRequest.Builder().apply {
            setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
            aggregate(datasource)
            bucketBySession(1, TimeUnit.MILLISECONDS)
            if (isServerQuery) enableServerQueries()
        }.build()
        val result = Fitness.getHistoryClient(EvydEnvironment.getApp(), ServiceUtil.getGoogleAccount()).readData(dataReadRequest).await()

        var stepTotalCount = 0
        var stepTotalUser = 0
        val stepList = mutableListOf<SessionStep>()
        // For each kept session bucket, sums FIELD_STEPS over every data point and, separately,
        // over points whose original stream is user_input.
        result.buckets.forEach {
            val session = it.session
            EvydLog.d2File(TAG, "bucket ---> start ${it.session}")
            val id = session?.identifier ?: ""
            session?.let {
                val showStart =
                    "[${it.name}|${it.activity}]${Date(it.getStartTime(TimeUnit.MILLISECONDS))}(${it.getStartTime(TimeUnit.MILLISECONDS)}) to ${Date(it.getEndTime(TimeUnit.MILLISECONDS))}(${it.getEndTime(TimeUnit.MILLISECONDS)})"
                EvydLog.d2File(TAG, "$showStart id $id")
            }
            // Mirrors the skip rule of readSessionList; buckets without a session are also passed
            // over below.
            val ignoreDataSet =
                session != null && session.appPackageName == "com.google.android.apps.fitness" && id.contains(
                    session.activity
                )

            if (session != null && !ignoreDataSet) {
                var stepCount = 0
                var userStep = 0
                it.dataSets.forEach { ds ->
                    ds.dataPoints.forEach { dp ->
                        val start = dp.getStartTime(TimeUnit.MILLISECONDS)
                        val end = dp.getEndTime(TimeUnit.MILLISECONDS)
                        val count = dp.getValue(Field.FIELD_STEPS).asInt()
                        stepTotalCount += count
                        stepCount += count
                        if (dp.originalDataSource.streamName == "user_input") {
                            stepTotalUser += count
                            userStep += count
                        }
                        EvydLog.d2File(
                            TAG,
                            "$id ---- ${dp.originalDataSource.streamName}(${Date(start)}($start) - ${Date(end)}($end)) = $count"
                        )
                    }
                }

                // Each entry carries this call's startTime and endTime, not the session's own
                // times, together with that session's counts.
                stepList.add(
                    SessionStep(
                        startTime,
                        endTime,
                        stepCount,
                        userStep,
                        session.identifier
                    )
                )
            }
            EvydLog.d2File(TAG, "bucket ---> end ")
        }
        // The running totals across all sessions are written only to the log.
        EvydLog.d2File(TAG, "stepCount = $stepTotalCount stepUser = $stepTotalUser")
        return stepList
    }


    /**
     * 总的读取逻辑：
     *       根据传入的时间区间，前后各偏移一天读取全部session，
     *       再统计与区间相交的session中用户输入的步数
     */
    suspend fun getUserInputList(startTime: Long, endTime: Long, isServerQuery : Boolean = false): List<UserInputDataRange> {
        // Widening by one day lets sessions that begin before startTime, or end after endTime,
        // still be listed and then clipped.
        val offset = TimeUnit.DAYS.toMillis(1)
        val sessionList = readSessionList(startTime - offset, endTime + offset,isServerQuery)

        EvydLog.d2File(TAG, "start print origin sessionList ----->")
        val sessionStepList = mutableListOf<SessionStep>()
        for (session in sessionList) {
            val sessionInfo =
                "[${session.name}]${Date(session.startTime)}(${session.startTime}) to ${Date(session.endTime)}(${session.endTime}) :${session.sessionId}"
            EvydLog.e2File(TAG, sessionInfo)
            val timeRange =
                isValidTimeRange(session.startTime, session.endTime, startTime, endTime)
            if (timeRange) {
                if (EvydEnvironment.getCurrentEnvironment() != EvydEnvironment.Environments.Product) {
                    readDataBySessionTime(startTime, endTime,isServerQuery)
                }

                // stepCount and stepUser are both filled from the FitnessSteps total for the
                // session span.
                val data = FitnessSteps.getInstance().readSteps(session.startTime, session.endTime, isServerQuery)
                sessionStepList.add(
                    SessionStep(
                        session.startTime,
                        session.endTime,
                        data.step,
                        data.step,
                        session.sessionId
                    )
                )
            }
        }
        // Sessions with no steps are dropped. Sorting by start and then by descending end puts an
        // enclosing range before the ranges it contains, so doOverlapTimeRange can skip those as
        // nested.
        val sortedSessionStep =
            sessionStepList.filter { it.stepUser > 0 }.sortedWith(compareBy<SessionStep> { it.startTime }
                .thenByDescending { it.endTime })


        EvydLog.d2File(TAG, "start print --> sortedSessionStep")
        for (step in sortedSessionStep) {
            EvydLog.e2File(
                TAG,
                "${Date(step.startTime)} to ${(Date(step.endTime))} is ${step.stepUser}(userInput),${step.stepCount}(StepCount)"
            )
        }


        val startEndTimeRange = sortedSessionStep.map { TimeFragment(it.startTime, it.endTime) }
        val overlapTimeRanges = doOverlapTimeRange(startEndTimeRange)
        val userDataSet = overlapTimeRanges.map {
            // A match exists when the merged range equals one session, including an outer session
            // that absorbed nested ones; its stored count is reused.
            val related = sortedSessionStep.find { step ->
                step.startTime == it.startTime && step.endTime == it.endTime
            }
            if (related != null) {
                UserInputDataRange(related.startTime, related.endTime, related.stepUser)
            } else {
                // A range merged from partly overlapping sessions matches none of them, so its
                // steps are read again over the merged span.
                val userInputStep = FitnessSteps.getInstance().readSteps(it.startTime, it.endTime, isServerQuery)
                UserInputDataRange(it.startTime, it.endTime, userInputStep.step)
            }
        }.map {
            var result = it
            // Ranges lying fully inside the window pass through unchanged. A range that covers
            // both edges takes this branch, where minOf also clips its end.
            if (it.startTime < startTime && it.endTime > startTime) {
                val duration = it.endTime - it.startTime
                // Pro-rates steps by the share of the range inside startTime..endTime, rounding
                // up. The +1.0 keeps a zero-length range from dividing by zero. Example: a
                // 10:00–11:00 range with 600 steps and startTime 10:30 gives 1800000 / 3600001 ≈
                // 0.4999999, and 600 × that rounds up to 300.
                val effectiveDurationRatio = (minOf(it.endTime, endTime) - startTime) / (duration + 1.0)
                result = UserInputDataRange(
                    startTime,
                    minOf(it.endTime, endTime),
                    ceil(it.userInputStep * effectiveDurationRatio).toInt()
                )
            } else if (it.endTime > endTime && it.startTime < endTime) {
                // Example: a 10:00–11:00 range with 600 steps and endTime 10:15 gives 900000 /
                // 3600001 ≈ 0.2499999, and 600 × that rounds up to 150.
                val duration = it.endTime - it.startTime
                val effectiveDurationRatio = (endTime - it.startTime) / (duration + 1.0)
                result = UserInputDataRange(
                    it.startTime,
                    endTime,
                    ceil(it.userInputStep * effectiveDurationRatio).toInt()
                )
            }
            result
        }
        return userDataSet
    }

    /**
     * Merges a start-sorted list in one pass. A range starting at or after the last kept end is
     * appended; a range inside the last one is dropped; otherwise the last one is replaced by a
     * range from its start to the new end.
     */
    private fun doOverlapTimeRange(timeRangeList: List<TimeFragment>): List<TimeFragment> {
        val result = mutableListOf<TimeFragment>()
        var reFetch = false
        timeRangeList.forEach {
            if (result.isEmpty()) {
                result.add(it)
            } else {
                val lastTime = result.last()
                // Touching ranges stay separate. For example, [1,5], [3,8], [8,10] become [1,8]
                // and [8,10].
                if (it.startTime >= lastTime.endTime) {//新增
                    result.add(it)
                } else if (lastTime.startTime <= it.startTime && lastTime.endTime >= it.endTime) {//合并忽略

                } else {//合并
                    // Any merge triggers another full pass over the result, and passes repeat
                    // until one makes no merge.
                    reFetch = true
                    result.removeAt(result.lastIndex)
                    result.add(TimeFragment(lastTime.startTime, it.endTime))
                }
            }
        }
        return if (reFetch) doOverlapTimeRange(result) else result
    }


    private fun isValidTimeRange(
        startTime: Long,
        endTime: Long,
        dstStartTime: Long,
        dstEndTime: Long,
    ): Boolean {
        // Returns true only when the two ranges share some time, treating both as half-open, so
        // shared endpoints alone do not count.
        return if (endTime <= dstStartTime) {
            false
        } else if (startTime >= dstEndTime) {
            false
        } else {
            true
        }
    }
}
