/*
 * Reads step counts from the Google Fit history API over a time range and pairs them with the
 * steps users entered by hand over the same range. readStepsFilterUserInput may first extend a
 * same-day end time through getEndTime, and only for the dataSync source. It then calls readSteps
 * for the platform count and FitSessionManager for manual entries. It logs and reports both
 * numbers and returns them separately in a StepBean. readSteps aggregates one derived step stream
 * in day buckets and also tracks the earliest and latest data-point times.
 */
package egnc.moh.obdetia.health.fit

import android.content.Context

import com.blankj.utilcode.util.GsonUtils
import com.welvolor.log.EvydLog
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest

import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.utils.DateUtils
import egnc.moh.base.web.manager.health.ServiceUtil
import egnc.moh.obdetia.health.HealthDataSyncConfigManager
import egnc.moh.obdetia.health.HealthSource
import egnc.moh.obdetia.health.net.HealthProvider

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min

class FitnessSteps private constructor() {

    /**
     * The single instance is created lazily on first access, and getInstance hands that same
     * object to callers that prefer a method call.
     */
    companion object {
        @JvmStatic
        @get:JvmName("instance")
        val instance: FitnessSteps by lazy { FitnessSteps() }
        @JvmStatic fun getInstance() = instance
    }

    private val tag = "FitnessSteps"

    /**
     * Every read aggregates this derived estimated_steps stream of the Google Play services
     * package, counting step-count deltas.
     */
    private val datasource = DataSource.Builder()
        .setAppPackageName("com.google.android.gms")
        .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
        .setType(DataSource.TYPE_DERIVED)
        .setStreamName("estimated_steps")
        .build()

    /**
     * 读取步数，并统计同一时间段内用户手动输入的步数
     */
    suspend fun readStepsFilterUserInput(
        startTime: Long,
        endTime: Long,
        remote: Boolean = false,
        source: HealthSource
    ): StepBean {
        // Other sources keep the caller's endTime exactly, so only dataSync reads can reach past
        // the current moment.
        val tmpEndTime = if (source == HealthSource.dataSync) {
            getEndTime(endTime)
        } else {
            endTime
        }
        EvydLog.d2File(tag, "readStepsFilterUserInput()------>startTime=${Date(startTime)}, $startTime")
        EvydLog.d2File(tag, "readStepsFilterUserInput()------>endTime=${Date(endTime)}, $endTime")
        EvydLog.d2File(tag, "readStepsFilterUserInput()------>tmpEndTime=${Date(tmpEndTime)}, $tmpEndTime")
        // The platform count and the manual entries are read over the same adjusted range, so the
        // StepBean bounds match both queries.
        val steps = readSteps(startTime, tmpEndTime, remote).step
        val sessionManager = FitSessionManager()
        val userInputList = sessionManager.getUserInputList(startTime, tmpEndTime, remote)
        var userInputStep = 0
        // An empty list leaves userInputStep at 0; a failure while logging an entry is caught so
        // its steps are still added.
        userInputList.forEach {
            try {
                EvydLog.d2File(
                    tag,
                    "readStepsFilterUserInput()------>userInputBean:${Date(it.startTime)}, ${
                        Date(it.endTime)
                    }, ${it.userInputStep}"
                )
            } catch (e: Exception) {
                EvydLog.w2File(tag, e)
            }

            userInputStep += it.userInputStep
        }
        EvydLog.d2File(
            tag,
            "readStepsFilterUserInput()------>result:${Date(startTime)}-->${Date(tmpEndTime)}, steps:${steps}, userInput:${userInputStep}, remote:$remote"
        )
        HealthProvider.getInstance().logReport(
            mapOf(
                "readStepsFliterUserInput" to "${Date(startTime)} - ${Date(tmpEndTime)}",
                "startTime" to startTime,
                "count" to steps,
                "userInput" to userInputStep,
                "endTime" to tmpEndTime,
                "userInputList" to GsonUtils.toJson(userInputList),
                "remote" to remote
            )
        )
        // Manual steps are not subtracted here; the count and userInputStep stay separate so the
        // caller decides how to combine them.
        return StepBean(steps, userInputStep, startTime, tmpEndTime)
    }

    /**
     * 读取从startTime到endTime中的步数
     */
    suspend fun readSteps(
        startTime: Long,
        endTime: Long,
        remote: Boolean = false
    ): StepData {
        // The bounds start swapped, so with no data points the result keeps start = endTime and
        // end = startTime; with points 1200–1300 and 4000–4500 in range 1000–5000 they become 1200
        // and 4500.
        var minStartTime = endTime
        var maxEndTime = startTime
        EvydLog.e2File(
            tag,
            "readSteps : ${Date(startTime)}($startTime)  to  ${Date(endTime)}($endTime) remote($remote)"
        )
        val historyClient = Fitness.getHistoryClient(
            EvydEnvironment.getApp() as Context,
            ServiceUtil.getGoogleAccount()
        )

        // One-day buckets mean a range spanning three days yields several buckets, and all of them
        // are summed below.
        var readRequest = DataReadRequest.Builder()
            .aggregate(datasource)
            .bucketByTime(1, TimeUnit.DAYS)
            .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
        if (remote) {
            // Server queries let the read include history the device may not hold locally.
            readRequest.enableServerQueries()
        }

        // await suspends until the Task completes and rethrows its failure to the caller, so no
        // partial count is returned.
        val readResponse = historyClient.readData(
            readRequest
                .build()
        ).await()

        var cntSteps = 0

        readResponse.buckets.forEach { bucket ->
            var count = 0
            // A bucket without this data set adds nothing instead of failing.
            bucket.getDataSet(DataType.TYPE_STEP_COUNT_DELTA)?.dataPoints?.forEach { dataPoint ->
                minStartTime = min(dataPoint.getStartTime(TimeUnit.MILLISECONDS), minStartTime)
                maxEndTime = max(dataPoint.getEndTime(TimeUnit.MILLISECONDS), maxEndTime)
                count += dataPoint.getValue(Field.FIELD_STEPS).asInt()
            }
            cntSteps += count
        }
        EvydLog.e2File(tag, "readSteps : step = $cntSteps")
        return StepData(cntSteps, emptyList(), minStartTime, maxEndTime)
    }

    // 结束时间为当天时，按配置改为当天的结束时刻
    fun getEndTime(endTime: Long): Long {
        if (DateUtils.isSameDay(endTime)) {
            // If the sync end-time setting is off, the same-day endTime is kept; otherwise it
            // becomes the end-of-day timestamp, and any other day is returned unchanged.
            val syncStepLastTimeDisable = !HealthDataSyncConfigManager.syncEndTimeEnable()
            return if (syncStepLastTimeDisable) {
                endTime
            } else {
                DateUtils.getEndOfDayTimestamp()
            }
        }
        return endTime
    }

}
