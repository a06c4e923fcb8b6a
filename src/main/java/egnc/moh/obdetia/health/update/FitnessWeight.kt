/*
 * Pulls weight and sleep records for a time window from Health Connect, turns each into a
 * WeightBean and posts the list to the health upload service. sync checks the window, then either
 * runs one read-and-upload pass or schedules a repeating Timer that runs one every period
 * milliseconds. Each pass launches an IO coroutine kept in job. A successful upload sets
 * uploadSuccess, which gates later one-off passes, and hands the server's control records to
 * FitnessHealthData. reset clears that flag and cancels the stored timer and job.
 */
package egnc.moh.obdetia.health.update

import android.os.Build

import com.welvolor.log.EvydLog

import egnc.moh.base.model.BaseBean
import egnc.moh.base.web.manager.health.HealthConnectManager
import egnc.moh.obdetia.health.model.WeightBean
import egnc.moh.obdetia.health.model.WeightSource
import egnc.moh.obdetia.health.net.HealthProvider
import egnc.moh.obdetia.health.net.UploadWeightRes
import egnc.moh.obdetia.nativeLib.App

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Reads weight and sleep records from Health Connect and uploads them.
 */
class FitnessWeight : IHealthSync {

    companion object {
        private const val TAG: String = "FitnessWeight"

        /**
         * Record name and unit stamped on every weight bean; sleep beans use the name sleep and an
         * empty unit instead.
         */
        private const val NAME: String = "weight"

        private const val SOURCE: String = "googlefit"
        private const val UNIT: String = "kg"
    }

    /**
     * Coroutine of the most recent pass; each syncRunnable call replaces it, so reset cancels only
     * the latest one.
     */
    private var job: Job? = null

    /**
     * Repeating timer from the latest periodic sync call; it is replaced on each such call and
     * cancelled by reset.
     */
    private var timer: Timer? = null

    /**
     * Set once an upload returns success and cleared only by reset; a one-off sync with a negative
     * period runs only while this is false.
     */
    private var uploadSuccess: Boolean = false

    /**
     * Accepts only the weight and sleep type names, the two jobs syncRunnable can run.
     */
    override fun filter(name: String): Boolean {
        return name == HealthType.Weight.value || name == HealthType.Sleep.value
    }

    override fun reset() {
        // Clearing the flag lets the next one-off sync with a negative period run again.
        uploadSuccess = false
        timer?.cancel()
        job?.cancel()
    }

    /**
     * 尚未成功上报时返回 true
     */
    private fun isUploaded(): Boolean {
        // True until an upload succeeds, then false until reset clears the flag.
        return !uploadSuccess
    }

    override fun sync(starTime: Long, period: Long, endTime: Long, whichJob: String) {
        // Rejects zero or negative bounds and empty or reversed windows, such as start equal to
        // end; it logs both as dates and nothing is scheduled or read.
        if (starTime <= 0 || endTime <= 0 || starTime >= endTime) {
            val tStart = Date(starTime)
            val tEnd = Date(endTime)
            EvydLog.d2File(TAG, "startTime ($tStart) endTime ($tEnd) is not valid")
            return
        }
        val tStart = Date(starTime)
        val tEnd = Date(endTime)
        EvydLog.d2File(TAG, "start sync weight(period:$period) $tStart ~ $tEnd ")
        EvydLog.d2File(TAG, "isSynced :${isUploaded()} ")
        // A positive period schedules repeating passes, the first after one period, so 60000 runs
        // a pass every minute until reset. A period of 0 runs one pass at once. A negative period
        // runs one pass only if no upload has succeeded yet, and otherwise does nothing.
        if (period > 0) {
            timer = Timer().apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        // Every tick reads the same fixed window from starTime to endTime.
                        syncRunnable(this@FitnessWeight, whichJob, starTime, endTime)
                    }
                }, period, period)
            }
        } else if (period == 0L || isUploaded()) {
            syncRunnable(this@FitnessWeight, whichJob, starTime, endTime)
        }
    }

    private fun syncRunnable(
        weight: FitnessWeight,
        whichJob: String,
        starTime: Long,
        endTime: Long
    ) {
        // Reads and uploads on an IO-dispatcher coroutine in a fresh scope; the Job is stored so
        // reset can cancel it.
        weight.job = CoroutineScope(Dispatchers.IO).launch {
            // whichJob picks the reader; any value other than weight or sleep ends the coroutine
            // without reading.
            var data = when (whichJob) {

                HealthType.Weight.value -> weight.readHealWeight(starTime, endTime) // 体重

                HealthType.Sleep.value -> weight.readSleepData(starTime, endTime) // 睡眠

                else -> {
                    // none
                    return@launch
                }
            }
            // Empty results, including those caused by an old SDK or missing permissions, are
            // never uploaded, so uploadSuccess stays as it was.
            if (data.isNotEmpty()) {
                weight.uploadWeight(data)
            }
        }
    }

    /**
     * 体重
     */
    suspend fun readHealWeight(starTime: Long, endTime: Long): List<WeightBean> {
        // Below API 28 nothing is read and an empty list is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            EvydLog.d2File(TAG, "readHealWeight()------>SDK_INT=${Build.VERSION.SDK_INT}")
            return emptyList()
        }
        // Reading goes ahead only when hasAllPermissions reports every permission granted;
        // otherwise the result is empty.
        val healthConnectManager = HealthConnectManager.getInstance(App.app)
        //..检查权限
        if (!healthConnectManager.hasAllPermissions()) {
            EvydLog.d2File(TAG, "readHealWeight()------>hasAllPermissions none")
            return emptyList()
        }

        // The lower bound is moved 1 ms past starTime, so a window of 1000..5000 is read as
        // 1001..5000.
        val result = healthConnectManager.readWeightInputsParam(starTime + 1, endTime)
        EvydLog.d2File(TAG, "readHealWeight()------>result=${result?.toString()}")
        if (!result.isNullOrEmpty()) {

            return result.map { item ->
                val packageStr = item.metadata?.dataOrigin?.packageName ?: ""
                var model = ""
                // model is the last dot-separated part of the source package, so a.b.scale gives
                // scale. An empty name, or one with no dot or a leading dot, leaves it empty.
                if (packageStr.isNotEmpty() && packageStr.indexOf(".") > 0) {
                    val splits = packageStr.split(".")
                    model = splits.last()
                }

                // Each record carries two sources: Health Connect itself and the app that wrote
                // the record.
                val healthConnectSource = WeightSource("HealthConnect", "com.google.android.apps.healthdata")
                val packageSource = WeightSource(model, packageStr)

                EvydLog.d2File(TAG, "readHealWeight()------>weight=${item.weight.inKilograms.toFloat()},time=${item.time.toEpochMilli()},source=$packageStr")

                // Sends one debug report per record with its package, time and kilograms alongside
                // the requested window.
                HealthProvider.getInstance().logReport(mapOf(
                    "name" to "debug-syncUploadStatus-readHealWeight",
                    "packageName" to  packageStr,
                    "starTime" to  starTime,
                    "weightTime" to  item.time.toEpochMilli(),
                    "weight" to  item.weight.inKilograms.toFloat(),
                    "endTime" to  endTime))
                // A weight is a point in time, so start and end are the same formatted timestamp,
                // and the value is in kilograms.
                WeightBean(
                    getUTCTime(item.time.toEpochMilli()),
                    getUTCTime(item.time.toEpochMilli()),
                    item.weight.inKilograms.toFloat(),
                    UNIT, NAME, healthConnectSource, packageSource
                )
            }.toList()
        }
        return emptyList()
    }

    /**
     * 睡眠
     */
    suspend fun readSleepData(starTime: Long, endTime: Long): List<WeightBean> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            EvydLog.d2File(TAG, "readHealSleep()------>SDK_INT=${Build.VERSION.SDK_INT}")
            return emptyList()
        }
        val healthConnectManager = HealthConnectManager.getInstance(App.app)
        //..检查权限
        if (!healthConnectManager.hasAllPermissions()) {
            EvydLog.d2File(TAG, "readHealSleep()------>hasAllPermissions none")
            return emptyList()
        }

        // Same 1 ms shift of the lower bound as the weight read.
        val result = healthConnectManager.readSleepInputParams(starTime + 1, endTime)
        EvydLog.d2File(TAG, "readHealSleep()------>result=${result?.toString()}")
        if (!result.isNullOrEmpty()) {
            return result.map { item ->

                val packageStr = item.metadata?.dataOrigin?.packageName ?: ""
                var model = ""
                if (packageStr.isNotEmpty() && packageStr.indexOf(".") > 0) {
                    val splits = packageStr.split(".")
                    model = splits.last()
                }

                val healthConnectSource = WeightSource("HealthConnect", "com.google.android.apps.healthdata")
                val packageSource = WeightSource(model, packageStr)

                HealthProvider.getInstance().logReport(mapOf(
                    "name" to "debug-syncUploadStatus-readHealSleep",
                    "packageName" to  packageStr,
                    "starTime" to  starTime,
                    "sleepTime" to  item.endTime.epochSecond - item.startTime.epochSecond,
                    "endTime" to  endTime))

                // A sleep session spans its own start and end. Its value is the duration in
                // seconds from the epochSecond values, so 23:00 to 06:30 gives 27000, with no
                // unit.
                WeightBean(
                    getUTCTime(item.startTime.toEpochMilli()),
                    getUTCTime(item.endTime.toEpochMilli()),
                    item.endTime.epochSecond - item.startTime.epochSecond, "", "sleep",
                    healthConnectSource, packageSource
                )
            }.toList()
        }
        return emptyList()
    }

    /**
     * Formats epoch milliseconds as yyyy-MM-dd'T'HH:mm:ssZ in the device's default time zone with
     * a numeric offset such as +0800, not converted to UTC. Any exception yields an empty string.
     */
    private fun getUTCTime(startTime: Long): String {
        var str = ""
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
            str = sdf.format(Date(startTime))
        } catch (e: Exception) {
        }
        return str
    }

    /**
     * 上报数据
     */
    private suspend fun uploadWeight(data: List<WeightBean>) {
        var response: BaseBean<UploadWeightRes>? = null
        response = HealthProvider.getInstance().healthUpload(data)
        // Only a non-null successful response sets uploadSuccess and forwards its healthDataCtrl
        // records, which may be null, to FitnessHealthData. A failure leaves the flag unchanged
        // and forwards nothing.
        if (response != null && response.isSuccess()) {
            uploadSuccess = true
            val uploadRes = response.data as UploadWeightRes?
            val records = uploadRes?.healthDataCtrl
            FitnessHealthData.getInstance().sync(records)
        }
    }

}
