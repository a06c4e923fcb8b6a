/*
 * Collects step, activity, weight and sleep readings for one supplement job's time window and
 * packages them into a SupplementRequest. readJob is the entry point: it checks the window, then
 * calls a per-type reader for each kind of data the job asks for.
 * GlobalConfigManager.googleFitSwitch() decides whether step and activity reads go through the
 * plain readers or the Fit readers. The step and activity readers both cut the window into slices
 * with HealthDataUtil.splitTime and query one slice at a time. They merge the per-slice results
 * into one list.
 */
package egnc.moh.obdetia.health.supplement

import com.welvolor.log.EvydLog

import egnc.moh.base.compat.GlobalConfigManager
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.obdetia.health.HealthDataUtil
import egnc.moh.obdetia.health.HealthSource
import egnc.moh.obdetia.health.fit.FitnessSteps
import egnc.moh.obdetia.health.model.ActivityTrace
import egnc.moh.obdetia.health.model.WeightBean
import egnc.moh.obdetia.health.update.FitnessWeight

import java.util.Date
import java.util.concurrent.TimeUnit

abstract class IReadHealthData : IActivityData() {

    // 读取任务时间段内的数据并组装 SupplementRequest
    suspend fun readJob(job: SupplementModel): SupplementRequest? {
        val startTime = job.startTime
        val endTime = job.endTime
        EvydLog.e2File(
            tag, "readJob " + Date(startTime) + " ~ " + Date(
                endTime
            )
        )
        // A zero, negative or reversed window, such as start 2000 and end 1000, is logged with the
        // job id and bounds and gives null, so no read runs.
        if (startTime <= 0 || endTime <= 0 || startTime >= endTime) {
            logReport(
                mapOf(
                    "type" to "parameterError",
                    "job" to job.uniqueId,
                    "start" to job.startTime,
                    "end" to job.endTime,
                )
            )
            return null
        }
        try {
            // Each list starts empty, so any data type the job does not ask for is sent as an
            // empty list rather than null.
            val dailySteps: MutableList<StepModel> = ArrayList<StepModel>()
            val activities: MutableList<ActivityTrace> = ArrayList<ActivityTrace>()
            val weights: MutableList<WeightBean> = ArrayList<WeightBean>()
            if (job.isStepJob) {
                if (!GlobalConfigManager.googleFitSwitch()){
                    dailySteps.addAll(readDailySteps(startTime, endTime))
                }else{
                    dailySteps.addAll(readDailyStepsFit(startTime, endTime))
                }

            }
            if (job.isActivityJob) {
                if (!GlobalConfigManager.googleFitSwitch()){
                    activities.addAll(readActivity(startTime, endTime))
                }else{
                    activities.addAll(readActivityFit(startTime, endTime))
                }

            }
            if (job.isWeightJob) {
                val fitWeight = FitnessWeight()
                weights.addAll(fitWeight.readHealWeight(startTime, endTime))
            }
            // Sleep readings go into the same weights list as weight readings, so the request
            // carries only three lists.
            if (job.isSleepJob) {
                val fitWeight = FitnessWeight()
                weights.addAll(fitWeight.readSleepData(startTime, endTime))
            }
            // The request takes the job's id and date fields, not the millisecond bounds that were
            // actually read.
            return SupplementRequest(
                job.jobId,
                job.startDate,
                job.endDate,
                SupplementRequestData(
                    dailySteps,
                    weights,
                    activities
                )
            )

        } catch (e: Exception) {
            // Any exception thrown by a reader drops the whole job's data; partial results from
            // the readers that succeeded are not returned.
            logReport(
                mapOf(
                    "exception" to ExceptionUtils.convert(e)
                )
            )
            return null
        }
    }

    /**
     * Used when the Fit switch is on: reads each slice from fit.FitnessSteps, passing the
     * supplementRemote flag and the history-sync source, and builds one StepModel per slice,
     * labelled with the slice start formatted by sdf.
     */
    private suspend fun readDailyStepsFit(startTime: Long, endTime: Long): List<StepModel> {
        val times = HealthDataUtil.getInstance().splitTime(startTime, endTime)
        val data: MutableList<StepModel> = java.util.ArrayList()
        val remote = GlobalConfigManager.supplementRemote()
        EvydLog.e2File(tag, "supplement remote = $remote")
        for (tf in times) {
            val bean = FitnessSteps.getInstance().readStepsFilterUserInput(
                tf.startTime,
                tf.endTime,
                remote,
                HealthSource.dataHistorySync
            )
            data.add(
                StepModel(
                    sdf.format(
                        Date(
                            tf.startTime
                        )
                    ),
                    tf.startTime,
                    tf.endTime,
                    steps = Math.max(
                        bean.step - bean.userInputStep,
                        0
                    ),
                    bean.userInputStep
                )
            )
        }
        return data
    }

    /**
     * Used when the Fit switch is off: reads from health.FitnessSteps and keeps bean.step as the
     * step count without subtracting the user-entered steps.
     */
    private suspend fun readDailySteps(startTime: Long, endTime: Long): List<StepModel> {
        val times = HealthDataUtil.getInstance().splitTime(startTime, endTime)
        val data: MutableList<StepModel> = java.util.ArrayList()
        val remote = GlobalConfigManager.supplementRemote()
        EvydLog.e2File(tag, "supplement remote = $remote")
        for (tf in times) {
            val bean = egnc.moh.obdetia.health.FitnessSteps.getInstance().readStepsFilterUserInput(
                tf.startTime,
                tf.endTime,
                remote,
                HealthSource.dataHistorySync
            )
            data.add(
                StepModel(
                    sdf.format(
                        Date(
                            tf.startTime
                        )
                    ),
                    tf.startTime,
                    tf.endTime,
                    steps = bean.step,
                    bean.userInputStep
                )
            )
        }
        return data
    }

    private suspend fun readActivity(
        startTime: Long,
        endTime: Long,
    ): MutableList<ActivityTrace> {
        val times = HealthDataUtil.getInstance().splitTime(
            startTime, endTime
        )
        // last is a moving read cursor. Each query starts where the previous query's final
        // activity ended, not at the slice's own start. If a slice returns nothing, the next query
        // widens back to cover the gap.
        var last = startTime
        var finalResult: MutableList<ActivityTrace> = ArrayList<ActivityTrace>()
        var isAllDone: Boolean
        var isDone = true
        for (tf in times) {
            isAllDone = isDone && (tf.endTime >= endTime)
            EvydLog.e2File(tag, "read Activity "+tf.endTime + " >=  "+endTime+ " is  "+isAllDone+ " ")
            isDone = true
            val end: Long
            // For the slice that reaches the window end, the query runs one extra day past
            // endTime. For example, an end at day 3 00:00 is queried up to day 4 00:00, so an
            // activity that starts before endTime is read along with the part of it that comes
            // later.
            if (tf.endTime >= endTime) {
                EvydLog.e2File(tag, "read Activity end before is ${Date(tf.endTime)}")
                end = endTime + TimeUnit.DAYS.toMillis(1)
                EvydLog.e2File(tag, "read Activity end after is ${Date(end)}")
            } else {
                end = tf.endTime
            }
            val startD = Date(last)
            val endD = Date(end)
            val endOrigin = Date(endTime)
            EvydLog.e2File(tag, "read Activity  $startD ~  $endD($endOrigin)")
            // A null result is skipped and leaves the cursor unchanged. An item with a null endTs
            // also leaves the cursor where it was.
            val result = readActivitySummaryDataAsync(last, end)
            if (result != null) {
                if (result.isNotEmpty()) {
                    last = result[result.size - 1].endTs?:last
                }
                finalResult.addAll(result)
            }
        }
        // keep only activities that start within the requested range
        finalResult = finalResult.filter { e -> e.startTs!= null&& e.endTs!= null && startTime <= e.startTs!! &&  e.startTs!! <= endTime }.toMutableList()
        return finalResult
    }

    /**
     * Same slicing, cursor and filtering as readActivity. The only difference is that each slice
     * is read through readActivitySummaryDataAsyncFit.
     */
    private suspend fun readActivityFit(
        startTime: Long,
        endTime: Long,
    ): MutableList<ActivityTrace> {
        val times = HealthDataUtil.getInstance().splitTime(
            startTime, endTime
        )
        var last = startTime
        var finalResult: MutableList<ActivityTrace> = ArrayList<ActivityTrace>()
        var isAllDone: Boolean
        var isDone = true
        for (tf in times) {
            isAllDone = isDone && (tf.endTime >= endTime)
            EvydLog.e2File(tag, "read Activity "+tf.endTime + " >=  "+endTime+ " is  "+isAllDone+ " ")
            isDone = true
            val end: Long
            if (tf.endTime >= endTime) {
                EvydLog.e2File(tag, "read Activity end before is ${Date(tf.endTime)}")
                end = endTime + TimeUnit.DAYS.toMillis(1)
                EvydLog.e2File(tag, "read Activity end after is ${Date(end)}")
            } else {
                end = tf.endTime
            }
            val startD = Date(last)
            val endD = Date(end)
            val endOrigin = Date(endTime)
            EvydLog.e2File(tag, "read Activity  $startD ~  $endD($endOrigin)")
            val result = readActivitySummaryDataAsyncFit(last, end)
            if (result != null) {
                if (result.isNotEmpty()) {
                    last = result[result.size - 1].endTs?:last
                }
                finalResult.addAll(result)
            }
        }
        // keep only activities that start within the requested range
        finalResult = finalResult.filter { e -> e.startTs!= null&& e.endTs!= null && startTime <= e.startTs!! &&  e.startTs!! <= endTime }.toMutableList()
        return finalResult
    }


}
