/*
 * Reads one rounded average heart rate for a millisecond time range, taking it either from Google
 * Fit or from HealthConnectManager depending on GlobalConfigManager.googleFitSwitch().
 * readAvgHeart is the entry point: when the switch returns true it hands off to readAvgHeartFit,
 * and otherwise it uses HealthConnectManager on Android P and above. Both paths catch any
 * Throwable, send a "readHeart" report through HealthConfig.reportByHealthSync tagged by exception
 * kind, log it and return 0. Callers therefore cannot tell a failure from a true zero reading.
 * Only the Fit path also reports a successful read.
 */
package com.welvolor.core.mobile.android.health.sync.google

import android.os.Build
import com.welvolor.core.mobile.android.health.GoogleHealth
import com.welvolor.core.mobile.android.health.config.HealthConfig
import com.welvolor.core.mobile.android.health.await
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.request.DataReadRequest
import egnc.moh.base.compat.GlobalConfigManager
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.base.web.manager.health.HealthConnectManager
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object GoogleHeart {

    /**
     * Log tag passed to every HealthConfig.logD call in this object.
     */
    val tag = "GoogleHeart"

    /**
     * Reads the average heart rate.
     *
     * @param startTime start of the range in milliseconds
     * @param endTime end of the range in milliseconds
     * @return the average heart rate, or 0 on failure.
     */
    suspend fun readAvgHeart(startTime: Long, endTime: Long): Long {
        // The Fit switch takes priority over the SDK check, so Fit is used even below Android P.
        if (GlobalConfigManager.googleFitSwitch()) {
            // 走fit
            return readAvgHeartFit(startTime, endTime)
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // Below Android P with Fit off, the method returns 0 at once, without any report or
            // log.
            return 0L
        }
        try {
            val healthData =
                HealthConnectManager.getInstance(EvydEnvironment.getApp()).computeAllHealthWithoutInput(startTime,endTime)

            // The average is widened to Double and rounded half up, so 72.5 becomes 73.
            return Math.round(healthData.heartDataBean.avg.toDouble()).toLong()
        } catch (e: Throwable) {
            // The report is tagged by exception kind: ApiException adds its status code,
            // TimeoutException adds only its type, and anything else adds its message and class
            // name.
            if (e is ApiException) {
                HealthConfig.reportByHealthSync(
                    mapOf(
                        "name" to "readHeart",
                        "start" to startTime,
                        "end" to endTime,
                        "type" to ("GoogleApiException"),
                        "StatusCode" to e.statusCode
                    )

                )
            } else if (e is TimeoutException) {
                HealthConfig.reportByHealthSync(
                    mapOf(
                        "name" to "readHeart",
                        "start" to startTime,
                        "end" to endTime,
                        "type" to ("TimeoutException")
                    )
                )
            } else {
                HealthConfig.reportByHealthSync(
                    mapOf(
                        "name" to "readHeart",
                        "start" to startTime,
                        "end" to endTime,
                        "message" to (e.message.toString()),
                        "type" to (e.javaClass.name)
                    )
                )
            }
            // Logs after reporting, then falls through to the shared return of 0.
            HealthConfig.logD(tag, ExceptionUtils.convert(e))
        }
        return 0
    }

    /**
     * Reads the average heart rate from Google Fit.
     *
     * @param startTime start of the range in milliseconds
     * @param endTime end of the range in milliseconds
     * @return the average heart rate, or 0 on failure.
     */
    suspend fun readAvgHeartFit(startTime: Long, endTime: Long): Long {
        // Stays 0.0 unless the read and aggregation finish.
        var avg = 0.0
        try {
            // One-day buckets make each bucket hold one day's heart-rate summary.
            // enableServerQueries lets the read include data held on the server as well as on the
            // device.
            val readRequest: DataReadRequest =
                DataReadRequest.Builder()
                    .aggregate(
                        DataType.TYPE_HEART_RATE_BPM,
                        DataType.AGGREGATE_HEART_RATE_SUMMARY
                    )
                    .bucketByTime(1, TimeUnit.DAYS)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .enableServerQueries()
                    .build()
            val task = GoogleHealth.historyClient.readData(readRequest)
            val response = task.await()
            val avgList = arrayListOf<Float>()
            for (bucket in response.buckets) {
                // Buckets with no summary dataset are skipped through the safe calls and add
                // nothing to the list.
                bucket.getDataSet(DataType.AGGREGATE_HEART_RATE_SUMMARY)?.dataPoints?.apply {
                    avgList.addAll(
                        map { dataPoint ->
                            dataPoint.getValue(Field.FIELD_AVERAGE).asFloat()
                        }
                    )
                }
            }
            // The result is an unweighted mean of the per-bucket averages. For example, days
            // averaging 70 and 80 give 75.0. An empty or all-zero list gives 0.0, which keeps
            // average() from returning NaN on an empty list.
            avg = if (avgList.sum() > 0.0f) {
                avgList.average()
            } else {
                0.0
            }

            // The success report includes the computed average and the response status, so a zero
            // average is still recorded here.
            HealthConfig.reportByHealthSync(
                mapOf(
                    "name" to "readHeart",
                    "start" to startTime,
                    "end" to endTime,
                    "heart" to avg,
                    "isSuccess" to response.status.isSuccess
                )
            )
            HealthConfig.logD(tag, "heartAvg------> $avg")
            return Math.round(avg)
        } catch (e: Throwable) {
            // Uses the same exception-to-report mapping as readAvgHeart.
            if (e is ApiException) {
                HealthConfig.reportByHealthSync(
                    mapOf(
                        "name" to "readHeart",
                        "start" to startTime,
                        "end" to endTime,
                        "type" to ("GoogleApiException"),
                        "StatusCode" to e.statusCode
                    )

                )
            } else if (e is TimeoutException) {
                HealthConfig.reportByHealthSync(
                    mapOf(
                        "name" to "readHeart",
                        "start" to startTime,
                        "end" to endTime,
                        "type" to ("TimeoutException")
                    )
                )
            } else {
                HealthConfig.reportByHealthSync(
                    mapOf(
                        "name" to "readHeart",
                        "start" to startTime,
                        "end" to endTime,
                        "message" to (e.message.toString()),
                        "type" to (e.javaClass.name)
                    )
                )
            }
            HealthConfig.logD(tag, ExceptionUtils.convert(e))
        }
        // Reached only after an exception, because the success path returns from inside the try.
        return 0
    }

}
