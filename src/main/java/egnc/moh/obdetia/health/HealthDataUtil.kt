/*
 * Reads Health Connect data through HealthConnectManager and turns it into a 30-day daily step
 * average or into ActivityTrace records, logging raw results and errors as it goes. Each reader
 * builds an HCLimitErrorListener that sends limit errors, partial totals, negative data and
 * request counts to HealthProvider.myLogReport; when
 * HealthCommonManager.isMergeHCEventTrackingWhenRead() is true, those logs are replaced by one
 * merged report from allMidDataCallback. After the manager call returns, the result is serialized
 * with the shared gson and logged, then mapped field by field into ActivityTrace. Session reads
 * flow readActivitySummaryDataAsync to readActivitySummaryData to readSessionData2, with only the
 * middle step checking the Android version. Two Task extensions at the end let coroutines wait on
 * Play services tasks.
 */
package egnc.moh.obdetia.health

import android.os.Build
import com.blankj.utilcode.util.GsonUtils
import com.welvolor.log.EvydLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import egnc.moh.base.config.Constants.KEY_CALL_HEALTH_CONNECT_METHOD
import egnc.moh.base.config.Constants.KEY_HEALTH_CONNECT_INFO_RESULT
import egnc.moh.base.config.Constants.KEY_HEALTH_CONNECT_METHOD
import egnc.moh.base.config.Constants.KEY_HEALTH_CONNECT_NEGATIVE_RESULT
import egnc.moh.base.config.Constants.KEY_HEALTH_CONNECT_REQUEST_TIMES
import egnc.moh.base.config.Constants.KEY_HEALTH_CONNECT_TOTAL_RESULT
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.base.web.bean.HealthConnectDataBean
import egnc.moh.base.web.manager.health.HCLimitErrorListener
import egnc.moh.base.web.manager.health.HealthCommonManager
import egnc.moh.base.web.manager.health.HealthConnectManager
import egnc.moh.base.web.manager.health.ServiceUtil
import egnc.moh.obdetia.health.model.ActivityTrace
import egnc.moh.obdetia.health.net.HealthProvider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Singleton reached through the lazy companion property. All readers share the gson field, and
 * most readers also share the pattern of a logging listener followed by a logged manager call.
 */
class HealthDataUtil private constructor() {

    /**
     * Log tag passed to every EvydLog file write in this class.
     */
    private val tag: String = "HealthDataUtil"

    val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    /**
     * Shared serializer for listener payloads and result logs; every call passes an explicit
     * TypeToken so generic lists serialize with their element type.
     */
    val gson = Gson()

    companion object {
        // The default lazy mode is synchronized, so concurrent first calls still build exactly one
        // HealthDataUtil. The JvmName makes the Java getter read as instance().
        @JvmStatic
        @get:JvmName("instance")
        val instance: HealthDataUtil by lazy { HealthDataUtil() }
        // Java-facing accessor that returns the same lazily built object as the property.
        @JvmStatic fun getInstance() = instance
    }

    /**
     * 近30天的日均步数
     */
    fun reportLastAVGMonthSteps(callback: (Boolean, Int) -> Unit) {
        // Below Android P this returns without ever invoking the callback, so callers must not
        // wait on it there. Other outcomes: -2 when GMS is missing, -3 when health permission is
        // absent, -1 when the read throws.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        //检测GMS
        val isGMSAvailable = ServiceUtil.isGMSAvailable()
        // This check runs on the calling thread, so the -2 result comes back before any coroutine
        // is started and nothing else is launched.
        if (!isGMSAvailable) {
            callback.invoke(false, -2)
            return
        }
        //检测权限
        CoroutineScope(Dispatchers.IO).launch {
            val hasHealthPermission = ServiceUtil.hasHealthPermission()
            if (!hasHealthPermission) {
                callback.invoke(false, -3)
            }
        }
        // The window ends at local midnight today, so today's partial steps are never counted. For
        // a call at 15:00, endTime is today's 00:00 and startTime is 00:00 thirty calendar days
        // earlier.
        val endCalendar = Calendar.getInstance()
        endCalendar.timeInMillis = getDayStart(System.currentTimeMillis())
        val endTime = endCalendar.timeInMillis
        // Calendar.DATE arithmetic follows local calendar days, so across a DST change the span
        // differs from 30 × 24 hours by an hour.
        endCalendar.add(Calendar.DATE, -30)
        val startTime = endCalendar.timeInMillis
        val daysList = mutableListOf<String>()
        val dayFormat = SimpleDateFormat("yyyy-MM-dd")
        // Skips a day only when it equals the last day added, so it counts distinct days correctly
        // only when records arrive in time order. The pattern day A, B, A adds three entries.
        fun addDaysToList(newDay: String) {
            if (daysList.isEmpty() || daysList.last() != newDay) {
                daysList.add(newDay)
            }
        }
        // Exceptions thrown while launching, or inside the coroutine, end in the -1 callback.
        try {
            // Runs on an IO thread outside any lifecycle scope, so the success and -1 callbacks
            // reach the caller on that background thread.
            GlobalScope.launch(Dispatchers.IO) {
                // Re-checks permission inside the read coroutine; the -3 report is left to the
                // earlier probe so it is not sent twice.
                if (!ServiceUtil.hasHealthPermission()) return@launch
                try {
                val hcInstance = HealthConnectManager.getInstance(EvydEnvironment.getApp())
                val hcLimitErrorListener = object : HCLimitErrorListener {
                    // Limit errors are logged whatever the merge flag says.
                    override fun limitCallback(errorMsg: String) {
                        HealthProvider.getInstance().myLogReport(
                            mapOf(
                                KEY_CALL_HEALTH_CONNECT_METHOD to "reportLastAVGMonthSteps",
                                KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                                KEY_HEALTH_CONNECT_INFO_RESULT to "error$errorMsg"
                            )
                        )
                    }

                    // Per-stage totals are logged only in unmerged mode; in merged mode
                    // allMidDataCallback carries them instead.
                    override fun totalDataCallback(
                        totalList: List<HealthConnectDataBean>
                    ) {
                        if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) return
                        // A serialization failure is logged as the message text, so it never
                        // reaches the outer catch and never turns into a -1 result.
                        try {
                            val typeToken = object :
                                TypeToken<List<HealthConnectDataBean>>() {}.type
                            val logBuilderTotalDataBean = gson.toJson(
                                totalList, typeToken
                            )
                            HealthProvider.getInstance().myLogReport(
                                mapOf(
                                    KEY_CALL_HEALTH_CONNECT_METHOD to "reportLastAVGMonthSteps",
                                    KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                                    KEY_HEALTH_CONNECT_TOTAL_RESULT to logBuilderTotalDataBean
                                )
                            )
                        } catch (e: Exception) {
                            HealthProvider.getInstance().myLogReport(
                                mapOf(
                                    KEY_CALL_HEALTH_CONNECT_METHOD to "reportLastAVGMonthSteps",
                                    KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                                    KEY_HEALTH_CONNECT_TOTAL_RESULT to "error=${e.message}"
                                )
                            )
                        }

                    }

                    // Same unmerged-only rule and error handling as totalDataCallback, for the
                    // negative list.
                    override fun negativeDateCallback(
                        negativeList: List<HealthConnectDataBean>
                    ) {
                        if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) return
                        try {
                            val typeToken = object :
                                TypeToken<List<HealthConnectDataBean>>() {}.type
                            val logBuilderNegativeDataBean =
                                gson.toJson(
                                    negativeList, typeToken
                                )
                            HealthProvider.getInstance().myLogReport(
                                mapOf(
                                    KEY_CALL_HEALTH_CONNECT_METHOD to "reportLastAVGMonthSteps",
                                    KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                                    KEY_HEALTH_CONNECT_NEGATIVE_RESULT to logBuilderNegativeDataBean
                                )
                            )
                        } catch (e: Exception) {
                            HealthProvider.getInstance().myLogReport(
                                mapOf(
                                    KEY_CALL_HEALTH_CONNECT_METHOD to "reportLastAVGMonthSteps",
                                    KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                                    KEY_HEALTH_CONNECT_NEGATIVE_RESULT to "error=${e.message}"
                                )
                            )
                        }
                    }

                    // Logs how many requests the manager made for this read, unmerged mode only.
                    override fun requestTimes(time: Long) {
                        if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) return
                        HealthProvider.getInstance().myLogReport(
                            mapOf(
                                KEY_CALL_HEALTH_CONNECT_METHOD to "reportLastAVGMonthSteps",
                                KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                                KEY_HEALTH_CONNECT_REQUEST_TIMES to "请求次数=>$time"
                            )
                        )
                    }

                    // The single merged report: totals, negatives and request count are sent
                    // together, and only when the merge flag is on.
                    override fun allMidDataCallback(
                        totalList: List<HealthConnectDataBean>,
                        negativeList: List<HealthConnectDataBean>,
                        time: Long
                    ) {
                        if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) {
                            HealthCommonManager.hcAllMidDataLogReport(
                                "reportLastAVGMonthSteps",
                                "combineExerciseAndOtherWithoutUserInput",
                                totalList,
                                negativeList,
                                time
                            )
                        }
                    }

                }
                // Reads every record between the two midnights; the returned list drives both the
                // step total and the set of days.
                val exerciseSummary = hcInstance.combineExerciseAndOtherWithoutUserInput(
                    startTime, endTime, hcLimitErrorListener
                )
                // Logging the summary is guarded separately, so a serialization failure cannot
                // stop the average from being computed.
                try {
                    val logBuilderExerciseSummary = gson.toJson(
                        exerciseSummary,
                        object : TypeToken<List<HealthConnectDataBean>>() {}.type
                    )
                    HealthProvider.getInstance().myLogReport(
                        mapOf(
                            KEY_CALL_HEALTH_CONNECT_METHOD to "reportLastAVGMonthSteps",
                            KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                            KEY_HEALTH_CONNECT_INFO_RESULT to logBuilderExerciseSummary
                        )
                    )
                } catch (e: Exception) {
                    HealthProvider.getInstance().myLogReport(
                        mapOf(
                            KEY_CALL_HEALTH_CONNECT_METHOD to "reportLastAVGMonthSteps",
                            KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                            KEY_HEALTH_CONNECT_INFO_RESULT to "error=${e.message}"
                        )
                    )
                }
                // Int accumulator fed by stepAmount truncated to Int.
                var total = 0
                exerciseSummary.forEach {
                    // Only records the user did not enter themselves add steps, but every record,
                    // user-entered or not, adds its days to daysList below.
                    if (!it.isUserInput) {
                        total += it.stepAmount.toInt()
                    }
                    val startDate = Calendar.getInstance()
                    startDate.timeInMillis = it.startTime
                    val endDate = Calendar.getInstance()
                    endDate.timeInMillis = it.endTime
                    val dayByStartDate = dayFormat.format(startDate.time)
                    val dayByEndDate = dayFormat.format(endDate.time)
                    // Both the start day and the end day are recorded, so a record that crosses
                    // midnight makes both days count in the divisor.
                    addDaysToList(dayByStartDate)
                    addDaysToList(dayByEndDate)
                }
                // The divisor is the number of days that have records, not 30. For example, 45000
                // steps over 30 days gives 1500, and 10001 steps over 3 days gives 3333 by integer
                // division.
                val days = daysList.size
                if (total != 0 && days != 0) {
                    callback.invoke(true, total / days)
                } else {
                    // No steps or no records is still a success, reported as (true, 0). Failures
                    // use negative codes with false.
                    callback.invoke(true, 0)
                }
                } catch (e: Exception) {
                    // Any failure in the read or the loop is reported as (false, -1) from the IO
                    // thread.
                    e.printStackTrace()
                    callback.invoke(false, -1)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback.invoke(false, -1)
        }
    }

    /**
     * Public entry for session reads. It guards the Android version before delegating, because
     * readSessionData2 does no such check itself.
     */
    suspend fun readActivitySummaryData(
        startTime: Long, endTime: Long
    ): ArrayList<ActivityTrace> {
        EvydLog.e2File(tag, "readActivitySummaryData")
        // Below P it returns an empty list, not null, so callers cannot tell an unsupported device
        // from an empty range.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return arrayListOf()
        }
        val activitySummaries =
            readSessionData2(startTime, endTime)
        EvydLog.e2File(tag, "activitySummaries = " + Gson().toJson(activitySummaries))
        return activitySummaries
    }


    /**
     * Returns the average heart rate for the range rounded to a whole number. It returns 0 below
     * P, when no heart data is present, or when anything is thrown.
     */
    private suspend fun readAvgHeart(startTime: Long, endTime: Long): Long {
        return try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return 0
            val instance = HealthConnectManager.getInstance(EvydEnvironment.getApp())
            val res = instance.computeAllHealthWithoutInput(startTime, endTime)
            // Both heartDataBean and avg are treated as nullable here, falling back to 0.0.
            val heartAvg = res.heartDataBean?.avg?.toDouble() ?: 0.0
            EvydLog.d2File(tag, "heartAvg------> $heartAvg")
            // roundToLong rounds ties toward positive infinity, so 72.5 becomes 73 and 72.4
            // becomes 72.
            heartAvg.roundToLong()
        } catch (e: Throwable) {
            EvydLog.d2File(tag, ExceptionUtils.convert(e))
            LogReportUtils.getInstance().addDefaultLog(
                "reportHealthData", mutableMapOf<String, Any>(), mutableMapOf(
                    "type" to "exception",
                    "detail" to ExceptionUtils.convert(e)
                )
            )
            0
        }
    }

    /**
     * Precondition: the caller must already have confirmed Android P or later. Exceptions from the
     * manager call are not caught here and propagate to the caller.
     */
    private suspend fun readSessionData2(startTime: Long, endTime: Long): ArrayList<ActivityTrace> {
        val hcInstance = HealthConnectManager.getInstance(EvydEnvironment.getApp())
        val hcLimitErrorListener = object : HCLimitErrorListener {
            // Logged in every mode, with an "error=>" prefix on the message.
            override fun limitCallback(errorMsg: String) {
                HealthProvider.getInstance().myLogReport(
                    mapOf(
                        KEY_CALL_HEALTH_CONNECT_METHOD to "readSessionData2",
                        KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                        KEY_HEALTH_CONNECT_INFO_RESULT to "error=>$errorMsg"
                    )
                )
            }

            override fun totalDataCallback(
                totalList: List<HealthConnectDataBean>
            ) {
                // Unmerged mode only; merged mode reports through allMidDataCallback.
                if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) return
                try {
                    val typeToken = object :
                        TypeToken<List<HealthConnectDataBean>>() {}.type
                    val logBuilderTotalDataBean = gson.toJson(
                        totalList, typeToken
                    )
                    HealthProvider.getInstance().myLogReport(
                        mapOf(
                            KEY_CALL_HEALTH_CONNECT_METHOD to "readSessionData2",
                            KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                            KEY_HEALTH_CONNECT_TOTAL_RESULT to logBuilderTotalDataBean
                        )
                    )
                } catch (e: Exception) {
                    HealthProvider.getInstance().myLogReport(
                        mapOf(
                            KEY_CALL_HEALTH_CONNECT_METHOD to "readSessionData2",
                            KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                            KEY_HEALTH_CONNECT_TOTAL_RESULT to "error=>${e.message}"
                        )
                    )
                }
            }

            override fun negativeDateCallback(
                negativeList: List<HealthConnectDataBean>
            ) {
                // Unmerged mode only, with the same serialization error fallback as the totals
                // log.
                if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) return
                try {
                    val typeToken = object :
                        TypeToken<List<HealthConnectDataBean>>() {}.type
                    val logBuilderNegativeDataBean =
                        gson.toJson(
                            negativeList, typeToken
                        )
                    HealthProvider.getInstance().myLogReport(
                        mapOf(
                            KEY_CALL_HEALTH_CONNECT_METHOD to "readSessionData2",
                            KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                            KEY_HEALTH_CONNECT_NEGATIVE_RESULT to logBuilderNegativeDataBean
                        )
                    )
                } catch (e: Exception) {
                    HealthProvider.getInstance().myLogReport(
                        mapOf(
                            KEY_CALL_HEALTH_CONNECT_METHOD to "readSessionData2",
                            KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                            KEY_HEALTH_CONNECT_NEGATIVE_RESULT to "error=>${e.message}"
                        )
                    )
                }
            }

            override fun requestTimes(time: Long) {
                // Request count is logged here only when reports are not merged.
                if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) return
                HealthProvider.getInstance().myLogReport(
                    mapOf(
                        KEY_CALL_HEALTH_CONNECT_METHOD to "readSessionData2",
                        KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                        KEY_HEALTH_CONNECT_REQUEST_TIMES to "请求次数=>$time"
                    )
                )
            }

            override fun allMidDataCallback(
                totalList: List<HealthConnectDataBean>,
                negativeList: List<HealthConnectDataBean>,
                time: Long
            ) {
                // Passes empty lists in place of the received ones, so the merged report for this
                // method carries only the request count.
                if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) {
                    HealthCommonManager.hcAllMidDataLogReport(
                        "readSessionData2",
                        "combineExerciseAndOtherWithoutUserInput",
                        arrayListOf(),
                        arrayListOf(),
                        time
                    )
                }
            }

        }
        // Unlike the listener logs, a failure of this call is not caught here.
        val exerciseSummary = hcInstance.combineExerciseAndOtherWithoutUserInput(
            startTime, endTime, hcLimitErrorListener
        )
        // A serialization failure is logged and the mapping below still runs.
        try {
            val logBuilderExerciseSummary = gson.toJson(
                exerciseSummary,
                object : TypeToken<List<HealthConnectDataBean>>() {}.type
            )
            HealthProvider.getInstance().myLogReport(
                mapOf(
                    KEY_CALL_HEALTH_CONNECT_METHOD to "readSessionData2",
                    KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                    KEY_HEALTH_CONNECT_INFO_RESULT to logBuilderExerciseSummary
                )
            )
        } catch (e: Exception) {
            HealthProvider.getInstance().myLogReport(
                mapOf(
                    KEY_CALL_HEALTH_CONNECT_METHOD to "readSessionData2",
                    KEY_HEALTH_CONNECT_METHOD to "combineExerciseAndOtherWithoutUserInput",
                    KEY_HEALTH_CONNECT_INFO_RESULT to "error=>${e.message}"
                )
            )
        }
        // Maps records one to one in the order the manager returned them; an empty result gives an
        // empty list.
        val activities = arrayListOf<ActivityTrace>()
        for (d in exerciseSummary) {
            // Distance and calories are truncated by toLong, so 12.9 becomes 12. userInputSteps carries
            // the step count only for user-entered records and is 0 for all others.
            val activitySummary = ActivityTrace(
                uniqueId = d.id,
                startTs = d.startTime,
                endTs = d.endTime,
                type = d.activityType.toString(),
                name = d.name,
                steps = d.stepAmount,
                distance = d.distanceData.toLong(),
                calories = d.caloriesAmount.toLong(),
                heartRate = d.heartDataBean.avg,
                userInputSteps = ((if (d.isUserInput) d.stepAmount else 0L)).toInt(),
                0L,
                activeTime = d.activeTime,
                true
            )
            activities.add(activitySummary)
        }
        return activities

    }



    /**
     * Returns null for an invalid range or any exception, and a list, possibly empty, otherwise.
     */
    suspend fun readActivitySummaryDataAsync(
        startTime: Long, endTime: Long
    ): List<ActivityTrace>? {
        // Rejects zero, negative and empty or reversed ranges up front. For example, startTime
        // equal to endTime returns null without touching Health Connect.
        if (startTime <= 0 || endTime <= 0 || startTime >= endTime) return null
        return try {
            EvydLog.d2File(
                tag, "readActivitySummaryDataAsync  ${Date(startTime).toLocaleString()} to ${
                    Date(endTime).toLocaleString()
                }"
            )
            // The result is copied into a new list, so the caller does not hold the list built by
            // readSessionData2.
            val activitySummaries = ArrayList<ActivityTrace>()
            EvydLog.d2File(
                tag,
                "readActivitySummaryDataAsync range   ${Date(startTime).toLocaleString()} to ${
                    Date(endTime).toLocaleString()
                }"
            )
            // Below P this yields an empty list, not null.
            val result = readActivitySummaryData(startTime, endTime)
            activitySummaries.addAll(result)
            EvydLog.d2File(tag, "result     " + GsonUtils.toJson(activitySummaries))
            activitySummaries
        } catch (e: Exception) {
            e.printStackTrace()
            HealthProvider.getInstance().logReport(
                mapOf(
                    "name" to "readActivitySummaryDataAsync",
                    "exception" to ExceptionUtils.convert(e)
                )
            )
            EvydLog.w2File(tag, e)
            null
        }
    }


    data class SessionData(
        val name: String,
        val startTime: Long,
        val endTime: Long,
        val activeTime: Long,
        val endFlag: Boolean,
    )

    /**
     * Splits [startTime, endTime] into one fragment per local calendar day, each with an inclusive
     * end. Every fragment but the last stops 1 ms before the next midnight. From 10:00 on day 1 to
     * 08:00 on day 3 it yields day-1 10:00 to 23:59:59.999, day-2 00:00 to 23:59:59.999, and day-3
     * 00:00 to 08:00.
     */
    fun splitTime(startTime: Long, endTime: Long): ArrayList<TimeFragment> {
        val startCalendar = Calendar.getInstance()
        startCalendar.timeInMillis = startTime
        val list = ArrayList<TimeFragment>()
        var sTime = startTime
        /**
         * An empty or reversed range gives an empty list.
         */
        while (sTime < endTime) {
            // Advances from the original start's time of day; only the day matters, because
            // getDayStart then snaps it to midnight.
            startCalendar.add(Calendar.DATE, 1)
            val endDayTime = getDayStart(startCalendar.timeInMillis).coerceAtMost(endTime)
            // The final fragment keeps endTime itself. When endTime falls exactly on a midnight,
            // that midnight is included in the previous day's fragment and the loop ends.
            val eTime = if (endDayTime == endTime) endDayTime else endDayTime - 1
            list.add(
                TimeFragment(
                    startTime = sTime,
                    endTime = eTime,
                )
            )
            // The next fragment starts exactly at the midnight the previous one stopped just
            // before, so fragments never overlap or leave gaps.
            sTime = eTime + 1
        }
        return list
    }

    /**
     * Local-time midnight of the given instant in the default time zone. For example, 15:42:10.500
     * becomes 00:00:00.000 of the same day.
     */
    fun getDayStart(timestamp: Long): Long {
        val startCalendar = Calendar.getInstance()
        startCalendar.timeInMillis = timestamp
        startCalendar.set(Calendar.HOUR_OF_DAY, 0)
        startCalendar.set(Calendar.MINUTE, 0)
        startCalendar.set(Calendar.SECOND, 0)
        startCalendar.set(Calendar.MILLISECOND, 0)
        return startCalendar.timeInMillis
    }

    /**
     * Reads one aggregated record for the range. It returns null without permission, below P, or
     * on any throwable.
     */
    suspend fun readSampleData(startTime: Long, endTime: Long, source: HealthSource): ActivityTrace? {
        EvydLog.d2File(tag, "reportHealthData readSampleData  $startTime - $endTime permission = ${ServiceUtil.hasHealthPermission()}")
        // Permission is checked before the version check, so a device below P without permission
        // still logs the permission report.
        if (!ServiceUtil.hasHealthPermission()) {
            HealthProvider.getInstance().logReport(
                mapOf(
                    "name" to "readSampleData",
                    "permission" to false
                )
            )
            return null
        }
        val eventConfig = mutableMapOf<String, Any?>()
        // The version check sits inside the try, so below P nothing is logged to the exception
        // log.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
            val instance = HealthConnectManager.getInstance(EvydEnvironment.getApp())
            val hcLimitErrorListener = object : HCLimitErrorListener {
                // Logged in every mode.
                override fun limitCallback(errorMsg: String) {
                    HealthProvider.getInstance().myLogReport(
                        mapOf(
                            KEY_CALL_HEALTH_CONNECT_METHOD to "readSampleData",
                            KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                            KEY_HEALTH_CONNECT_INFO_RESULT to "error=>$errorMsg"
                        )
                    )
                }

                override fun totalDataCallback(
                    totalList: List<HealthConnectDataBean>
                ) {
                    // Unmerged mode only; merged mode reports through allMidDataCallback.
                    if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) return
                    try {
                        val typeToken = object :
                            TypeToken<List<HealthConnectDataBean>>() {}.type
                        val logBuilderTotalDataBean = gson.toJson(
                            totalList, typeToken
                        )
                        HealthProvider.getInstance().myLogReport(
                            mapOf(
                                KEY_CALL_HEALTH_CONNECT_METHOD to "readSampleData",
                                KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                                KEY_HEALTH_CONNECT_TOTAL_RESULT to logBuilderTotalDataBean
                            )
                        )
                    } catch (e: Exception) {
                        HealthProvider.getInstance().myLogReport(
                            mapOf(
                                KEY_CALL_HEALTH_CONNECT_METHOD to "readSampleData",
                                KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                                KEY_HEALTH_CONNECT_TOTAL_RESULT to "error=>${e.message}"
                            )
                        )
                    }

                }

                override fun negativeDateCallback(
                    negativeList: List<HealthConnectDataBean>
                ) {
                    if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) return
                    try {
                        val typeToken = object :
                            TypeToken<List<HealthConnectDataBean>>() {}.type
                        val logBuilderNegativeDataBean =
                            gson.toJson(
                                negativeList, typeToken
                            )
                        HealthProvider.getInstance().myLogReport(
                            mapOf(
                                KEY_CALL_HEALTH_CONNECT_METHOD to "readSampleData",
                                KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                                KEY_HEALTH_CONNECT_NEGATIVE_RESULT to logBuilderNegativeDataBean
                            )
                        )
                    } catch (e: Exception) {
                        HealthProvider.getInstance().myLogReport(
                            mapOf(
                                KEY_CALL_HEALTH_CONNECT_METHOD to "readSampleData",
                                KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                                KEY_HEALTH_CONNECT_NEGATIVE_RESULT to "error=>${e.message}"
                            )
                        )
                    }
                }

                override fun requestTimes(time: Long) {
                    if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) return
                    HealthProvider.getInstance().myLogReport(
                        mapOf(
                            KEY_CALL_HEALTH_CONNECT_METHOD to "readSampleData",
                            KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                            KEY_HEALTH_CONNECT_REQUEST_TIMES to "请求次数=>$time"
                        )
                    )
                }

                override fun allMidDataCallback(
                    totalList: List<HealthConnectDataBean>,
                    negativeList: List<HealthConnectDataBean>,
                    time: Long
                ) {
                    // Merged report that forwards the received lists and request count, unlike
                    // readSessionData2, which sends empty lists.
                    if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) {
                        HealthCommonManager.hcAllMidDataLogReport(
                            "readSampleData",
                            "computeAllHealthWithoutInput",
                            totalList,
                            negativeList,
                            time
                        )
                    }
                }

            }
            // Returns a single aggregate for the whole range, not a per-session list.
            val bean = instance.computeAllHealthWithoutInput(startTime, endTime, hcLimitErrorListener)
            // A serialization failure is logged and does not stop the ActivityTrace from being
            // built.
            try {
                val logBuilderComputeAllHealthData = gson.toJson(
                    bean,
                    object : TypeToken<HealthConnectDataBean>() {}.type
                )
                HealthProvider.getInstance().myLogReport(
                    mapOf(
                        KEY_CALL_HEALTH_CONNECT_METHOD to "readSampleData",
                        KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                        KEY_HEALTH_CONNECT_INFO_RESULT to logBuilderComputeAllHealthData
                    )
                )
            } catch (e: Exception) {
                HealthProvider.getInstance().myLogReport(
                    mapOf(
                        KEY_CALL_HEALTH_CONNECT_METHOD to "readSampleData",
                        KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                        KEY_HEALTH_CONNECT_INFO_RESULT to "error=>${e.message}"
                    )
                )
            }
            val distance = bean.distanceData
            val steps = bean.stepAmount.toInt()
            val calories = bean.caloriesAmount
            eventConfig["response"] = bean
            eventConfig["steps"] = steps
            // Scaled by 1000 and truncated. For example, 12.5 becomes 12500 and 0.0004 becomes 0.
            eventConfig["calories"] = (calories * 1000).toLong()
            eventConfig["origin_calories"] = calories
            eventConfig["startTime"] = bean.startTime
            eventConfig["endTime"] = bean.endTime
            EvydLog.d2File(tag, GsonUtils.toJson(eventConfig))
            // Sends the full event map only when steps or scaled calories are zero. Because of
            // truncation, raw calories below 0.001 also trigger it.
            if (steps == 0 || (calories * 1000).toLong() == 0L) {
                HealthProvider.getInstance().logReport(eventConfig)
            }
            // Distance and calories are truncated by toLong, so 12.9 becomes 12. userInputSteps is
            // always 0 here, and the last argument is null where readSessionData2 passes true.
            return ActivityTrace(
                uniqueId = bean.id,
                startTs = bean.startTime,
                endTs = bean.endTime,
                type = bean.activityType.toString(),
                name = bean.name,
                steps = steps.toLong(),
                distance = distance.toLong(),
                calories = calories.toLong(),
                heartRate = bean.heartDataBean.avg,
                userInputSteps = 0,
                0L,
                activeTime = bean.activeTime,
                null
            )
        } catch (e: Throwable) {
            // Catches Throwable, so errors as well as exceptions are logged through LogReportUtils
            // and turned into null.
            e.printStackTrace()
            LogReportUtils.getInstance().addDefaultLog(
                "reportHealthData", mutableMapOf<String, Any>(), mutableMapOf(
                    "type" to "exception",
                    "detail" to ExceptionUtils.convert(e)
                )
            )
            return null
        }
    }

}

/**
 * 扩展方法,适配协程
 */
suspend fun Task<Void>.awaitVoid() = suspendCoroutine<Unit> { cont ->
    addOnSuccessListener {
        // Suspends until the task succeeds. suspendCoroutine cannot be cancelled, so the caller
        // stays suspended until the task finishes either way.
        cont.resume(Unit)
    }
    addOnFailureListener {
        // A task failure is rethrown at the awaitVoid call site.
        cont.resumeWithException(it)
    }
}

/**
 * Does not truly suspend: Tasks.await blocks the current thread for up to 30 seconds. Tasks.await
 * throws IllegalStateException on the main thread, so callers must use a background dispatcher.
 */
suspend fun <T> Task<T>.await(): T = suspendCoroutine { continuation ->
    try {
        // Throws TimeoutException after 30 seconds, ExecutionException when the task fails, and
        // InterruptedException if the thread is interrupted.
        val result = Tasks.await(this, 30, TimeUnit.SECONDS)
        continuation.resume(result)
    } catch (exception: Exception) {
        // Every exception from the wait, including a timeout, is rethrown to the caller of await.
        continuation.resumeWithException(exception)
    }
}
