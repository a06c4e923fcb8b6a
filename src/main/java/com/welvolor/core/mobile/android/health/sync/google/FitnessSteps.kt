/*
 * Computes a step total for a time window with manually entered steps taken out.
 * readStepsFilterUserInput drives the work. It gets the total from readSteps and collects
 * user-input step ranges through readActivitySummaryData, which lists activity sessions and reads
 * each session's user_input data points via readUserInputSourceDataBySession. When those ranges
 * stop short of the window edges, it adds boundary shares from readOverPrevDay and
 * readOverAfterDay. Every read is a suspend call on a GoogleHealth client, awaited one after
 * another, and all working data lives in local lists.
 */
package com.welvolor.core.mobile.android.health.sync.google

import android.os.Build
import com.blankj.utilcode.util.GsonUtils
import com.welvolor.core.mobile.android.health.GoogleHealth
import com.welvolor.core.mobile.android.health.await
import com.welvolor.core.mobile.android.health.config.HealthConfig.Companion.logD
import com.welvolor.core.mobile.android.health.config.HealthConfig.Companion.logE
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.request.SessionReadRequest
import com.google.gson.Gson
import egnc.moh.base.compat.GlobalConfigManager
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.web.manager.health.HealthConnectManager
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * Callers outside the class reach it only through the companion's instance, because the
 * constructor is private.
 */
class FitnessSteps private constructor() {

    private val tag = "FitnessSteps"
    /**
     * Source aggregated by readStepsFit: the derived estimated_steps stream of
     * TYPE_STEP_COUNT_DELTA under the com.google.android.gms package name.
     */
    private val datasource = DataSource.Builder()
        .setAppPackageName("com.google.android.gms")
        .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
        .setType(DataSource.TYPE_DERIVED)
        .setStreamName("estimated_steps")
        .build()

    /**
     * Returns the manually entered step intervals of one session. It reads step deltas for
     * sessionId within [startTime, endTime] and walks every data point of every returned session.
     * It keeps those whose original source stream is named user_input, each as a
     * UserInputDataRange of start, end and step count; an empty response gives an empty list.
     */
    private suspend fun readUserInputSourceDataBySession(
        startTime: Long, endTime: Long, sessionId: String?
    ) : List<UserInputDataRange> {

        val dateStart = Date(startTime)
        val dateEnd = Date(endTime)
        logD(tag, "---- -($dateStart($startTime) - $dateEnd($endTime))-----$sessionId---------------")
        val list = mutableListOf<UserInputDataRange>()

        val readRequest = SessionReadRequest.Builder()
            .read(DataType.TYPE_STEP_COUNT_DELTA)
            .setSessionId(sessionId)
            .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
            .includeActivitySessions()
            .readSessionsFromAllApps()
            .build()

        val sessionReadResponse = GoogleHealth.sessionClient.readSession(readRequest).await()

        for (session in sessionReadResponse.sessions) {
            val dataSet = sessionReadResponse.getDataSet(session)
            // A session can map to several data sets, so their points are flattened into one
            // sequence.
            for (dataPoint in dataSet.flatMap { it.dataPoints }) {
                val startTime2 = dataPoint.getStartTime(TimeUnit.MILLISECONDS)
                val endTime2 = dataPoint.getEndTime(TimeUnit.MILLISECONDS)
                val stepCount = dataPoint.getValue(Field.FIELD_STEPS).asInt()
                if (dataPoint.originalDataSource.streamName == "user_input") {
                    list.add(UserInputDataRange(startTime2, endTime2, stepCount))
                    logD(
                        tag,
                        "---- ${dataPoint.originalDataSource.streamName}(${Date(startTime2)}($startTime2) - ${
                            Date(endTime2)
                        }($endTime2)) = $stepCount"
                    )
                }
            }
        }

        return list
    }

    /**
     * 补前一天
     */
    suspend fun readOverPrevDay(startTime: Long, userInputStartTime: Long): Int {
        // Looks back a fixed 86,400,000 ms from startTime and reads, in overDay mode, the input
        // ranges lying strictly between that point and userInputStartTime. It then returns the
        // steps of those ranges that fall at or after startTime.
        val currentDayStart =startTime - 86400000L
        logD(tag, "userInputStartTime readOverPrevDay ${Date(currentDayStart)}  ${Date(userInputStartTime)} $userInputStartTime")

        val currentDayUserInputList = mutableListOf<UserInputDataRange>()
        currentDayUserInputList.addAll(
            readActivitySummaryData(currentDayStart, userInputStartTime, overDay = true)
        )

        var currentDay = 0L
        var valueSum = 0
        val activeSessionList = mutableListOf<UserInputDataRange>()
        // The loop walks this copy because it removes ranges from currentDayUserInputList;
        // removing from the list that forEach is iterating would throw
        // ConcurrentModificationException.
        activeSessionList.addAll(currentDayUserInputList)

        // Ranges ending before startTime are dropped. Ranges starting after it add all their steps
        // to valueSum and leave the list. Ranges starting before it stay, and the part from
        // startTime to their end is added to currentDay; a range starting exactly at startTime
        // stays but adds no time.
        activeSessionList.forEach {
            if (it.endTime < startTime) {
                currentDayUserInputList.remove(it)
            } else if (it.startTime > startTime) {
                logD(
                    tag,
                    "readOverPrevDay full currentDay = $currentDay d(${it.startTime} -${it.endTime}) is   ${it.userInputStep}"
                )
                valueSum += it.userInputStep
                currentDayUserInputList.remove(it)
            } else if (it.startTime < startTime) {
                logD(
                    tag,
                    "currentDay = $currentDay d(${it.endTime} -$startTime) = ${it.endTime - startTime}  ${it.userInputStep}"
                )
                currentDay += (it.endTime - startTime)
            }
        }


        val duration = currentDayUserInputList.sumOf { it.endTime - it.startTime }
        val userInput = currentDayUserInputList.sumOf { it.userInputStep }
        // Remaining ranges give up steps in proportion to their time after startTime, with integer
        // division truncating. Example: one range 23:00–01:00 (7,200,000 ms) with 120 steps and
        // startTime at 00:00 gives currentDay 3,600,000, so 120 × 3,600,000 / 7,200,000 = 60, plus
        // valueSum. A total duration of 0 skips the division.
        val extraUserInput = (if (duration <= 0) 0L else userInput * currentDay / (duration)) + valueSum
        logD(tag, "extraUserInput = $extraUserInput duration = $duration $userInput = $userInput currentDay = $currentDay")
        return extraUserInput.toInt()
    }

    /**
     * 补后一天
     */
    suspend fun readOverAfterDay(userInputEndTime: Long): Int {
        logD(tag, "userInputEndTime  ${Date(userInputEndTime)} $userInputEndTime")
        // The boundary currentDay is GoogleHealth.getDayStart(userInputEndTime) plus
        // GoogleHealth.daysMillis. In afterDay mode readActivitySummaryData derives the same
        // boundary from its startTime, so only sessions straddling it come back.
        val currentDayStart = GoogleHealth.getDayStart(userInputEndTime)
        val currentDay = currentDayStart + GoogleHealth.daysMillis
        logD(tag, "userInputEndTime  ${Date(currentDay)} ")

        val currentDayUserInputList = mutableListOf<UserInputDataRange>()
        // The read spans from userInputEndTime up to the current wall-clock time.
        currentDayUserInputList.addAll(
            readActivitySummaryData(
                startTime = userInputEndTime,
                endTime = System.currentTimeMillis(),
                afterDay = true
            )
        )

        var valueSum = 0

        var activeSessionList = mutableListOf<UserInputDataRange>()
        activeSessionList.addAll(currentDayUserInputList)

        var timeAfterDay = 0L
        // Ranges ending before the boundary count in full and leave the list. Ranges starting
        // after it are dropped. Ranges starting before it stay and add their length before the
        // boundary to timeAfterDay; one starting exactly at the boundary stays but adds no time.
        activeSessionList.forEach {
            when {
                it.endTime < currentDay -> {
                    logD(
                        tag,
                        "readOverAfterDay  full currentDay = $timeAfterDay d(${it.startTime} -${it.endTime}) is   ${it.userInputStep}"
                    )
                    valueSum += it.userInputStep
                    currentDayUserInputList.remove(it)
                }
                it.startTime > currentDay -> {
                    currentDayUserInputList.remove(it)
                }
                it.startTime < currentDay -> {
                    timeAfterDay += (currentDay - it.startTime)
                }
            }
        }

        val duration = currentDayUserInputList.sumOf { it.endTime - it.startTime }
        val userInput = currentDayUserInputList.sumOf { it.userInputStep }

        // Subtracting the share after the boundary from userInput leaves the share before it.
        // Example: range 23:00–01:00 with 120 steps and boundary 00:00 gives timeAfterDay
        // 3,600,000 of duration 7,200,000, so 120 − 120 × 3,600,000 / 7,200,000 = 60, plus
        // valueSum.
        val extraUserInput = userInput -
                (if (duration <= 0) 0L else userInput * (duration - timeAfterDay) / duration) +
                valueSum
        logD(
            tag,
            "readOverAfterDay  extraUserInput = $extraUserInput duration = $duration $userInput = $userInput currentDay = $timeAfterDay"
        )
        return extraUserInput.toInt()
    }

    /**
     * Returns the readSteps total minus manually entered steps, floored at 0. Input ranges come
     * from readActivitySummaryData in default mode. Their earliest start and latest end decide
     * whether readOverPrevDay and readOverAfterDay add boundary shares.
     */
    suspend fun readStepsFilterUserInput(
        startTime: Long, endTime: Long
    ): Int {

        /**
         * @sessions 当前查询范围内，包括手动输入的记录，和自动记录的 session，
         */
        val sessions = readActivitySummaryData(startTime, endTime)
        logD(tag, "readStepsFilterUserInput --- 2  ${sessions.size}")

        // With no ranges, min and max stay at the window edges, so neither boundary read runs.
        var min = startTime
        var max = endTime
        if (sessions.isNotEmpty()) {
            min = sessions.minOf { it.startTime }
            max = sessions.maxOf { it.endTime }
        }

        val stepData = readSteps(startTime, endTime)
        val count = stepData.step

        var extraUserInput = 0

        if (min > startTime) {
            extraUserInput += readOverPrevDay(startTime, min)
        }
        if (max < endTime) {
            extraUserInput += readOverAfterDay(max)
        }

        extraUserInput += sessions.sumOf { it.userInputStep }

        logD(tag, "count = $count userInput = $extraUserInput")

        logD(
            tag, "readStepsFliterUserInput : ${Date(startTime)} - ${Date(endTime)}" +
                    "startTime : $startTime " +
                    " count: $count" +
                    " endTime : $endTime " +
                    "userInput:${extraUserInput}"
        )
        // Example: a count of 5,000 with 800 input steps returns 4,200; if input exceeds the
        // count, the result is 0.
        return Math.max(count - extraUserInput, 0)
    }

    /**
     * <p>
     * Bucket day:1
     * </p>
     */
    suspend fun readSteps(
        startTime: Long, endTime: Long
    ): StepData {
        // When GlobalConfigManager.googleFitSwitch() is true, the work goes to readStepsFit.
        // Otherwise API 28 and above take the step amount and time span from
        // HealthConnectManager's computeAllHealthWithoutInput, and older devices get a StepData of
        // 0 steps with 0 start and end.
        if (GlobalConfigManager.googleFitSwitch()){
            return readStepsFit(startTime, endTime)
        }
        return if (Build.VERSION.SDK_INT >= 28) {
            val histogram = HealthConnectManager.getInstance(EvydEnvironment.getApp()).computeAllHealthWithoutInput(startTime, endTime)
            StepData(histogram.stepAmount.toInt(), emptyList(), histogram.startTime, histogram.endTime)
        } else {
            StepData(0, emptyList(), 0, 0)
        }

    }
    suspend fun readStepsFit(startTime: Long,
                             endTime: Long): StepData{
        // Aggregates datasource into one-day buckets across [startTime, endTime] and sums
        // FIELD_STEPS over every data point in every bucket; a bucket without a step data set adds
        // 0.
        val readRequest = DataReadRequest.Builder()
            .aggregate(datasource)
            .bucketByTime(1, TimeUnit.DAYS)
            .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
            .build()

        val dataReadResponse = GoogleHealth.historyClient.readData(readRequest).await()

        // Narrowed to the earliest data point start and the latest data point end
        var extStartTime = endTime
        // Start begins at endTime and end at startTime so that the first data point replaces both.
        // With no data points, the returned StepData carries endTime as its start and startTime as
        // its end.
        var extEndTime = startTime
        val buckets = dataReadResponse.buckets

        val countByDays = buckets.sumOf {
            val dataSet = it.getDataSet(DataType.TYPE_STEP_COUNT_DELTA)
            return@sumOf dataSet?.dataPoints?.sumOf {
                extStartTime = min(it.getStartTime(TimeUnit.MILLISECONDS), extStartTime)
                extEndTime = max(it.getEndTime(TimeUnit.MILLISECONDS), extEndTime)
                it.getValue(Field.FIELD_STEPS).asInt()
            } ?: 0
        }
        return StepData(countByDays, emptyList(), extStartTime, extEndTime)
    }

    /**
     * <p>
     * 日期维度下的 在[startTime,endTime]范围内的session列表（包括了手动输入）
     * </p>
     */
    private suspend fun readActivitySummaryData(
        startTime: Long,
        endTime: Long,
        overDay: Boolean = false,
        afterDay: Boolean = false
    ): List<UserInputDataRange> {

        val dateStart = Date(startTime)
        val dateEnd = Date(endTime)
        logE(tag, "readActivitySummaryData $dateStart($startTime) to  $dateEnd($endTime)  = overDay:$overDay  afterDay:$afterDay")
        // Aggregates activity segments with buckets by session, using a minimum session length of
        // 1 second; buckets without a session are skipped below.
        val request = DataReadRequest.Builder().setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
            .aggregate(DataType.TYPE_ACTIVITY_SEGMENT).bucketBySession(1, TimeUnit.SECONDS).build()

        val dataReadResponse = GoogleHealth.historyClient.readData(request).await()
        logE(tag, "response isSuccess =  ${dataReadResponse.status.isSuccess}")
        val activeSessionList = mutableListOf<SessionInfo>()
        // A failed status leaves activeSessionList empty, so the method returns an empty list.
        if (dataReadResponse.status.isSuccess) {
            val buckets = dataReadResponse.buckets
            for (bucket in buckets) {
                val valueSession = bucket.session ?: continue

                // Active time is taken in seconds, or 0 when the session does not report it; the
                // fifth value is true once the session is no longer ongoing.
                val sessionInfo = SessionInfo(
                    valueSession.activity,
                    valueSession.getStartTime(TimeUnit.MILLISECONDS),
                    valueSession.getEndTime(TimeUnit.MILLISECONDS),
                    if (valueSession.hasActiveTime()) valueSession.getActiveTime(TimeUnit.SECONDS) else 0,
                    !valueSession.isOngoing,
                    valueSession.identifier
                )
                val needRemoveList = mutableListOf<SessionInfo>()
                logD(tag, "${Date(sessionInfo.startTime)} - ${Date(sessionInfo.endTime)}  : origin = ${GsonUtils.toJson(sessionInfo)} ")

                var isNewAdd = true
                // A new session fully covered by a kept one is skipped, and the loop stops at the
                // first such cover. Kept sessions fully covered by the new one are collected and
                // removed, so nested sessions collapse to the outermost.
                for (session in activeSessionList) {
                    if (session.startTime <= sessionInfo.startTime && session.endTime >= sessionInfo.endTime) {
                        isNewAdd = false
                        break
                    } else if (sessionInfo.startTime <= session.startTime && sessionInfo.endTime >= session.endTime) {
                        needRemoveList.add(session)
                    }
                }
                activeSessionList.removeAll(needRemoveList.toSet())

                if (isNewAdd) {
                    // afterDay keeps only sessions that straddle getDayStart(startTime) +
                    // daysMillis, with both comparisons strict. overDay keeps only sessions lying
                    // strictly inside (startTime, endTime), and the default keeps every uncovered
                    // session.
                    if (afterDay) {
                        val currentDay = GoogleHealth.getDayStart(startTime) + GoogleHealth.daysMillis
                        logD(tag, "afterDay = ${GsonUtils.toJson(sessionInfo)} = ${sessionInfo.endTime > currentDay} ${sessionInfo.startTime < currentDay}  $currentDay")
                        if (sessionInfo.endTime > currentDay && sessionInfo.startTime < currentDay) {
                            activeSessionList.add(sessionInfo)
                        }
                    } else {
                        when {
                            overDay -> {
                                if (sessionInfo.endTime < endTime && sessionInfo.startTime > startTime) {
                                    logD(tag, "overDay = " + GsonUtils.toJson(sessionInfo) + " = ${sessionInfo.endTime < endTime} ${sessionInfo.startTime > startTime}  $startTime to  $endTime ")
                                    activeSessionList.add(sessionInfo)
                                }
                            }
                            else -> {
                                logD(tag, "normal = " + GsonUtils.toJson(sessionInfo))
                                activeSessionList.add(sessionInfo)
                            }
                        }
                    }
                }
            }
        }
        if (activeSessionList.size > 1) {
            // Sorting by start lets the merge below grow its span from earliest to latest.
            activeSessionList.sortBy { it.startTime }
        }

        logD(tag, "final session List( ${activeSessionList.size} )= ${GsonUtils.toJson(activeSessionList)}")

        var startTime2 = 0L
        var endTime2 = 0L
        val list = mutableListOf<UserInputDataRange>()
        // Each kept session's user_input ranges are read with its own start, end and identifier.
        // startTime2 and endTime2 track the span from the earliest start to the latest end of
        // ranges already added. A range lying wholly inside that span is skipped; otherwise it is
        // added and the span widened. Example: after 10:00–11:00 is kept, 10:15–10:45 is skipped,
        // while 12:00–12:30 is added and widens the span to 10:00–12:30.
        for (sessionInfo in activeSessionList) {
            val date = readUserInputSourceDataBySession(
                sessionInfo.startTime,
                sessionInfo.endTime,
                sessionInfo.sessionId
            )
            for (rangeData in date) {
                if (list.isNotEmpty()) {
                    logE(tag, "condition ${rangeData.startTime} >= $startTime2  ${rangeData.endTime} >= $endTime2")
                    if (rangeData.startTime >= startTime2 && rangeData.endTime <= endTime2) {
                        logE(tag, "removed UserInputDataRange = $rangeData")
                        continue
                    } else {
                        startTime2 = Math.min(startTime2, rangeData.startTime)
                        endTime2 = Math.max(endTime2, rangeData.endTime)
                        logE(tag, "UserInputDataRange = $rangeData")
                        list.add(rangeData)

                    }
                } else {
                    startTime2 = rangeData.startTime
                    endTime2 = rangeData.endTime
                    logE(tag, "UserInputDataRange = $rangeData")
                    list.add(rangeData)
                }
            }
        }
        logE(tag, "activitySummaries = ${Gson().toJson(activeSessionList)}")
        return list
    }


    companion object {
        @JvmStatic
        val instance by lazy {
            FitnessSteps()
        }
    }
}
