/*
 * Keeps activity and health data uploaded from a last-reported timestamp up to the present.
 * reportHealthData starts a worker thread and fetches the server upload status. It then uploads
 * once from lastDataTs to now and starts a timer. Each timer tick queues a new time window, and
 * the worker turns each window into an uploadData call on the IO dispatcher. uploadData merges
 * per-range sample totals with finished activities and older history activities into ActivityData
 * entries, drops empty ones and sends the rest through HealthProvider.globalUpload. destroy tears
 * the timer, queue, retry handler and worker down so that reportHealthData can start again.
 */
package egnc.moh.obdetia.health

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.blankj.utilcode.util.GsonUtils
import com.welvolor.log.EvydLog
import com.blankj.utilcode.util.AppUtils
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.base.web.manager.health.ServiceUtil
import egnc.moh.base.web.manager.health.mapExerciseNameAndTypeForHealthConnect
import egnc.moh.base.web.manager.health.mapExerciseNameForFit
import egnc.moh.obdetia.health.model.ActivityData
import egnc.moh.obdetia.health.model.ActivityTrace
import egnc.moh.obdetia.health.model.GlobalHealthBean
import egnc.moh.obdetia.health.net.HealthProvider
import egnc.moh.obdetia.health.net.UploadStatus
import egnc.moh.obdetia.health.supplement.SupplementManager
import egnc.moh.obdetia.health.supplement.SupplementModel
import egnc.moh.obdetia.health.update.FitnessHealthData
import egnc.moh.obdetia.scheme.gloablLoopInterval
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * A single shared instance is reached through instance or getInstance; the constructor is
 * internal, so code outside the module cannot make a second copy with its own timer and worker.
 */
class ReportHealth internal constructor() {

    internal val tag = "ReportHealth"

    /**
     * Set once by mock() so that its status changes and supplement job are applied at most once.
     */
    var mock: Boolean = false
    /**
     * Holds (start, end) windows that reportByMinutesAddTask produces and the worker thread in
     * startUploadTask consumes in order.
     */
    val taskQueque = LinkedBlockingQueue<TimeTaskOptions>()
    private var task: Thread? = null
    var timer: Timer? = null

    /**
     * Set before the status fetch completes, so repeated reportHealthData calls do not fire a
     * second initial upload while one is pending; it is cleared by destroy and by the one-minute
     * retry.
     */
    private var hasStartReport = false
    /**
     * Bound to the main looper, so the retry in reportHealthData runs on the main thread; destroy
     * removes every pending retry through it.
     */
    private val retryHandler = Handler(Looper.getMainLooper())
    companion object {
        @get:JvmName("instance")
        val instance: ReportHealth by lazy { ReportHealth() }
        @JvmStatic fun getInstance() = instance
    }

    /**
     * Each step reverses part of the start-up. Interrupting the worker makes its blocking take()
     * throw InterruptedException, which ends its loop. Resetting hasStartReport lets a later
     * reportHealthData run the full start again.
     */
    fun destroy(){
        try {
            taskQueque.clear()
            timer?.cancel()
            retryHandler.removeCallbacksAndMessages(null)
            timer = null
            hasStartReport = false
            task?.interrupt()
            task = null
            SupplementManager.getInstance().stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Synchronized, so the check and set of hasStartReport are not interleaved between callers;
     * the status callback itself runs later on whatever thread HealthProvider uses.
     */
    @Synchronized
    fun reportHealthData() {
        val msg: Map<String, Any> = mapOf(
            "name" to "reportHealthData",
            "start" to true
        )
        HealthProvider.getInstance().logReport(msg)
        // Called before the hasStartReport check, so every call restarts the worker thread if it
        // has died, even when reporting is already started.
        startUploadTask()
        if (hasStartReport) return
        hasStartReport = true
        // The first upload waits on a fresh server status; without a positive lastDataTs there is
        // no start point for the upload window.
        syncUploadStatus { isValid, status ->
            var lastActTime = status?.lastDataTs ?: 0
            if (isValid && lastActTime > 0) {
                EvydLog.d2File(
                    tag,
                    "reportHealthData starTime ${Date(lastActTime).toLocaleString()}"
                )
                // Uploads the whole gap from the server's last data time up to now; the status is
                // passed in so uploadData need not rely on the cached field.
                CoroutineScope(Dispatchers.IO).launch {
                    uploadData(lastActTime, System.currentTimeMillis(), status)
                }
                // The periodic timer starts only after a valid status, so later ticks have a
                // cached lastDataTs to start from.
                timerStart()
            } else {
                val msg: Map<String, Any> = mapOf(
                    "name" to "reportHealthData",
                    "upload-status" to false,
                    "lastReportTime" to lastActTime
                )
                HealthProvider.getInstance().logReport(msg)
                // Retry
                val mainHandler = retryHandler
                // 1000 * 60 ms is a one-minute delay; the flag is cleared first, otherwise the
                // recursive call would return at the hasStartReport check.
                mainHandler.postDelayed({
                    hasStartReport = false
                    reportHealthData()
                }, 1000 * 60)
            }
        }
    }

    /**
     * Applies a fixed start point to the cached status and queues a matching supplement job. It is
     * guarded by the mock flag and does nothing when no status is cached.
     */
    private fun mock() {
        if (mock) {
            return
        }
        mock = true
        uploadStatus?.apply {
            // Calendar months are zero-based, so month index 11 lines up with the month in the
            // job's startDate below.
            lastDataTs = Calendar.getInstance().apply {
                set(Calendar.YEAR, 2023)
                set(Calendar.MONTH, 11)
                set(Calendar.DAY_OF_MONTH, 1)
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis
        }
        uploadStatus?.apply {
            // Both timestamps are set to the same point, so the history-activity window in
            // uploadData (lastActivityTs + 1 to lastDataTs - 1) is empty.
            lastActivityTs = lastDataTs
        }
        val model = SupplementModel()
        model.jobId = "JobId"
        model.startDate = "2023-12-01"
        model.endDate = "2023-12-31"
        model.dataType = "steps|activity"
        SupplementManager.getInstance().addJob(model)
    }

    /**
     * A lighter form of syncUploadStatus: it forwards only healthDataCtrl to FitnessHealthData,
     * with no caching, supplement job or callback.
     */
    fun syncHealthData() {
        HealthProvider.getInstance().getUploadStatus { status ->
            status?.healthDataCtrl?.also { ctrl ->
                FitnessHealthData.getInstance().sync(ctrl)
            }
        }
    }

    /**
     * The callback gets isValid, which is true only for a non-null status with a positive
     * lastDataTs, together with the raw status. For example, a status with lastDataTs 0 gives
     * isValid false and leaves the cached uploadStatus unchanged.
     */
    private fun syncUploadStatus(callback: (Boolean,UploadStatus?) -> Unit) {
        HealthProvider.getInstance().getUploadStatus {
            val lastDataTs = it?.lastDataTs ?: 0
            val isValid = it != null && lastDataTs > 0
            // Only a usable status replaces the cache, so a failed or empty fetch does not wipe a
            // timestamp that reportByMinutes still relies on.
            if (lastDataTs > 0) {
                uploadStatus = it
            }
            // A supplement control in the status is handed to SupplementManager as a job each time
            // the status is fetched.
            it?.supplementUploadCtrl?.also {
                SupplementManager.getInstance().addJob(it)
            }
            it?.healthDataCtrl?.also {
                FitnessHealthData.getInstance().sync(it)
                val msg: Map<String, Any> = mapOf(
                    "name" to "debug-syncUploadStatus-healthDataCtrl",
                    "from" to "mainStart",
                    "healthDataCtrl" to GsonUtils.toJson(it)
                )
                HealthProvider.getInstance().logReport(msg)
            }
            // Called after the side effects above, so callers can assume the cache and the
            // supplement and fitness sync have already been updated.
            callback.invoke(isValid, it)
        }
    }
    /**
     * Cached server status. reportByMinutes reads lastDataTs from it, and uploadData uses it when
     * no status is passed in.
     */
    internal var uploadStatus: UploadStatus? = null

    /**
     * Synchronized with reportHealthData, so two callers cannot each see a dead or missing thread
     * and start two workers.
     */
    @Synchronized
    fun startUploadTask() {
        task?.apply {
            if (isAlive) {
                return
            }
        }
        // The worker only hands windows off to coroutines, so a slow upload does not block the
        // next take(). Uploads from queued windows may run at the same time.
        task = object : Thread() {
            override fun run() {
                super.run()
                while (true) {
                    try {
                        // take() blocks until reportByMinutesAddTask queues a window. An
                        // interrupt from destroy ends the thread; any other exception from one
                        // item is swallowed so the loop keeps serving the queue.
                        val options = taskQueque.take()
                        val starTime = options?.starTime ?: 0
                        val endTime = options?.endTime ?: 0
                        // Windows with start >= end are dropped; for example, a lastReportTime of
                        // 0 defaults to a start of 0 and still passes, while a missing end of 0
                        // does not.
                        if(starTime < endTime){
                            CoroutineScope(Dispatchers.IO).launch {
                                uploadData(starTime, endTime, null)
                            }
                        }
                    } catch (e: InterruptedException) {
                        break
                    } catch (e: Exception) {
                    }
                }
            }
        }
        task?.start()
    }

    /**
     * Returns ActivityData entries whose steps, distance, calories and heart rate are zero and
     * that carry only the activities read for each range from splitTime. The fit flag selects the
     * Google Fit reader.
     */
    private suspend fun getHistoryActivities(startTime: Long, endTime: Long, fit: Boolean = false): ArrayList<ActivityData> {
        EvydLog.d2File(
            tag,
            "getHistoryActivities------------- $startTime >= $endTime =  ${startTime >= endTime}"
        )

        val result = ArrayList<ActivityData>()
        // An empty or inverted window, such as lastActivityTs + 1 being past lastDataTs - 1,
        // returns no entries without any reads.
        if (startTime >= endTime) {
            return result
        }
        try {
            var list = HealthDataUtil.getInstance().splitTime(startTime, endTime)
            for (m in list) {
                val activities = ArrayList<ActivityTrace>()
                val acdData = ActivityData(
                    m.startTime, m.endTime,
                    0,
                    0,
                    0,
                    0,
                    0,
                    activities
                )
                val activityResponse = if (fit) readActivitiesFit(m.startTime, m.endTime)
                    else HealthDataUtil.getInstance().readActivitySummaryDataAsync(m.startTime, m.endTime)
                // Ranges with no activities are left out, so every returned entry has at least one
                // activity.
                if (activityResponse?.isNullOrEmpty() == false) {
                    activities.addAll(activityResponse)
                    result.add(acdData)
                }
            }
        } catch (e: Exception) {
            // An exception stops the loop but keeps the entries built so far, which are still
            // returned.
            EvydLog.d2File(tag, "getHistoryActivities Exception : ${ExceptionUtils.convert(e)}")
        }
        EvydLog.d2File(tag, "getHistoryActivities result : ${GsonUtils.toJson(result)}")
        return result
    }

    /**
     * Turns a null read result into an empty list, so callers can call addAll directly.
     */
    private suspend fun readActivities(startTime: Long, endTime: Long): List<ActivityTrace> {
        return HealthDataUtil.getInstance().readActivitySummaryDataAsync(startTime, endTime)
            ?: return emptyList()
    }

    /**
     * Builds one ActivityData per range from splitTime(startTime, endTime) and returns early
     * without a health permission or while the app is in the background. History entries whose end
     * falls on a range's day are folded into that range. Finished activities ending inside a range
     * are attached to it, and activities already reported (ending at or before lastActivityTs) are
     * dropped. Failures are logged through HealthProvider, not thrown.
     */
    internal suspend fun uploadData(startTime: Long, endTime: Long, data: UploadStatus?) {
        try {
            if (!ServiceUtil.hasHealthPermission()) {
                val msg: Map<String, Any> = mapOf(
                    "name" to "uploadData",
                    "permission" to false
                )
                HealthProvider.getInstance().logReport(msg)
                return
            }
            if (!AppUtils.isAppForeground()) {
                return
            }
            EvydLog.d2File(tag, " uploadData---> startTime=$startTime endTime=$endTime")
            val dayRanges = HealthDataUtil.getInstance().splitTime(startTime, endTime)
            val daysData = ArrayList<ActivityData>()
            val uploadStatus = data ?: this.uploadStatus ?: null
            val hisActivities = ArrayList<ActivityTrace>()
            var readTimeStart = startTime
            var activityLastTime = uploadStatus?.lastActivityTs
            // History activities are fetched only when both server timestamps are known; they
            // cover the gap between the last reported activity and the last reported data.
            if(uploadStatus != null && activityLastTime != null && uploadStatus.lastDataTs != null){
                val historyList = getHistoryActivities(activityLastTime + 1, uploadStatus.lastDataTs!! - 1)
                daysData.addAll(historyList)
                // The activity read starts at the earlier of the two points. For example,
                // lastActivityTs 1000 and startTime 5000 give min(1001, 5000) = 1001, so
                // activities that ended before startTime are still picked up.
                readTimeStart = min(activityLastTime + 1, startTime)
            }
            val activityList = readActivities(readTimeStart, endTime)
            hisActivities.addAll(activityList)
            // Drops history entries that end at or before the last reported activity; with no
            // status, the bound is 0.
            daysData.removeAll { (it.endTs ?: 0) <= (uploadStatus?.lastActivityTs ?: 0) }
            for (m in dayRanges) {
                EvydLog.d2File(tag, " readSampleData--->${m.startTime} - ${m.endTime}")
                // A range whose sample read is not an ActivityTrace gets no entry from this loop,
                // though its history entries may still survive unmerged.
                val rawData = HealthDataUtil.getInstance().readSampleData(
                    m.startTime,
                    m.endTime,
                    HealthSource.dataSync
                ) as? ActivityTrace ?: continue
                EvydLog.d2File(tag, " readSampleData--->${GsonUtils.toJson(rawData)}")
                val activities = ArrayList<ActivityTrace>()
                val dayTime = HealthDataUtil.getInstance().getDayStart(m.startTime)
                val removeActivities = ArrayList<ActivityData>()
                for (daysDatum in daysData) {
                    val timeStamp = daysDatum.startTs
                    val timeStamp2 = daysDatum.endTs
                    // A history entry is merged here only if it starts on or after this range's
                    // day start and its end falls on the same day. Others stay in daysData as
                    // separate entries.
                    if (timeStamp == null ||
                        timeStamp2 == null ||
                        timeStamp < dayTime ||
                        HealthDataUtil.getInstance().getDayStart(timeStamp2) != dayTime
                    ) {
                        continue
                    }
                    activities.addAll(daysDatum.activities ?: emptyList())
                    removeActivities.add(daysDatum)
                }
                // Removing merged entries stops them from being merged again into a later range
                // and from being sent twice.
                daysData.removeAll(removeActivities)
                val acdData = ActivityData(
                    m.startTime, m.endTime,
                    rawData.steps,
                    rawData.userInputSteps.toLong(),
                    rawData.distance,
                    rawData.calories,
                    rawData.heartRate,
                    activities
                )

                // An activity is attached only when it has finished (endFlag true), has positive
                // start and end times, and its end lies within [m.startTime, m.endTime]. It is
                // then removed so that no other range takes it. Activities that end outside every
                // range are not uploaded.
                val iterator = hisActivities.iterator()
                while (iterator.hasNext()) {
                    val item = iterator.next()
                    val endTime = item.endTs ?: 0
                    if (item.endFlag == true && endTime > 0 && (item.startTs ?: 0) > 0 && m.startTime <= endTime && m.endTime >= endTime) {
                        activities.add(item)
                        iterator.remove()
                    }
                }

                // The same already-reported cutoff is applied to the merged and newly attached
                // activities.
                activities.removeAll { (it.endTs ?: 0) <= (uploadStatus?.lastActivityTs ?: 0) }
                daysData.add(acdData)
            }
            // Skip days without any recorded values
            val iterator = daysData.iterator()
            while (iterator.hasNext()){
                val next = iterator.next()
                // The startTs >= startTime condition keeps history entries from before the window
                // even though their totals are all zero. For example, a history entry starting at
                // 3000 with startTime 5000 survives, because 3000 >= 5000 is false.
                if((next.calories ?: 0) == 0L
                    && (next.steps ?: 0) == 0L
                    && (next.distance ?: 0) == 0L
                    && (next.heartRate ?: 0) == 0L
                    && (next.startTs ?: 0) >= startTime){
                    val msg: Map<String, Any> = mapOf(
                        "name" to "emptyData",
                        "data" to GsonUtils.toJson(next)
                    )
                    HealthProvider.getInstance().logReport(msg)
                    iterator.remove()
                }
            }
            // Nothing is sent when every entry was filtered out; this is logged and not treated as
            // an error.
            if (daysData.isEmpty()) {
                val msg: Map<String, Any> = mapOf(
                    "name" to "uploadData",
                    "daysData" to "emptyData"
                )
                HealthProvider.getInstance().logReport(msg)
                EvydLog.d2File(tag, " uploadData failed by daysData empty")
                return
            }
            EvydLog.d2File(tag, " daysData--->\n${GsonUtils.toJson(daysData)}")
            val msg: Map<String, Any> = mapOf(
                "name" to "uploadDataResult",
                "daysData" to GsonUtils.toJson(daysData)
            )
            HealthProvider.getInstance().logReport(msg)

            val globalHealthBean = GlobalHealthBean(null, daysData)
            // Names and types are normalised in place before serialisation; false selects the
            // Health Connect type mapping.
            addActivityNameLabelBeforeUpload(globalHealthBean, false)
            HealthProvider.getInstance().globalUpload(globalHealthBean) {
                EvydLog.d2File(tag, " uploadData---> result $it")
            }

        } catch (e: Exception) {
            val msg: Map<String, Any> = mapOf(
                "name" to "uploadData",
                "exception" to ExceptionUtils.convert(e)
            )
            HealthProvider.getInstance().logReport(msg)
            e.printStackTrace()
        }
    }

    /**
     * Rewrites each activity's name, and for Health Connect its type, in place. For Google Fit
     * only the name is mapped. For Health Connect, the numeric type string is looked up and the
     * first key and value of the resulting map become the new type and name.
     */
    private fun addActivityNameLabelBeforeUpload(globalHealthBean: GlobalHealthBean, isGoogleFit: Boolean = false) {
        val datalist = globalHealthBean.list
        if (datalist.isEmpty()) {
            return
        }
        for (m in datalist) {
            val activities = m.activities
            if (activities.isNullOrEmpty()) continue
            for (n in activities) {
                if (isGoogleFit) {
                    val exerciseType = n.name ?: ""
                    n.name = mapExerciseNameForFit(exerciseType)
                    continue
                }
                val type: String? = n.type
                if (type != null && !TextUtils.isEmpty(type)) {
                    try {
                        // A type string that is not a number makes toInt throw; this is caught and
                        // logged, and that activity keeps its original values.
                        val map = mapExerciseNameAndTypeForHealthConnect(type.toInt())
                        if (map.isNotEmpty()) {
                            n.type = map.keys.first().toString()
                            n.name = map.values.first()
                        }
                    } catch (e: Exception) {
                        EvydLog.e(tag, "parse type error: $type")
                    }
                } else {
                    // A null or empty type is looked up as 0, so such activities still get a type
                    // and name from the mapping.
                    val map = mapExerciseNameAndTypeForHealthConnect(0)
                    if (map.isNotEmpty()) {
                        n.type = map.keys.first().toString()
                        n.name = map.values.first()
                    }
                }

            }
        }
    }


    // ========================= Google Fit FUNCTIONS =================================== //
    private suspend fun readActivitiesFit(startTime: Long, endTime: Long): List<ActivityTrace> {
        // Same null-to-empty handling as readActivities, but reads through the Google Fit
        // HealthDataUtil.
        return egnc.moh.obdetia.health.fit.HealthDataUtil.getInstance()
            .readActivitySummaryDataAsync(startTime, endTime)
            ?: return emptyList()
    }
    /**
     * Follows the same merge, filter and upload steps as uploadData, with three differences.
     * Activity, history and sample reads go through the Google Fit helpers, labels are mapped by
     * name only, and there is no foreground check.
     */
    internal suspend fun uploadDataFit(startTime: Long, endTime: Long, data: UploadStatus?) {
        try {
            if (!ServiceUtil.hasHealthPermission()) {
                val msg: Map<String, Any> = mapOf(
                    "name" to "uploadData",
                    "permission" to false
                )
                HealthProvider.getInstance().logReport(msg)
                return
            }
            EvydLog.d2File(tag, " uploadDataFit---> startTime=$startTime endTime=$endTime")
            // Range splitting and each range's day start use the same HealthDataUtil as
            // uploadData; only the reads and the end-of-entry day check use the Fit helper.
            val dayRanges = HealthDataUtil.getInstance().splitTime(startTime, endTime)
            val daysData = ArrayList<ActivityData>()
            val uploadStatus = data ?: this.uploadStatus ?: null
            val hisActivities = ArrayList<ActivityTrace>()
            var readTimeStart = startTime
            val activityLastTime = uploadStatus?.lastActivityTs
            if(uploadStatus != null
                && activityLastTime != null
                && uploadStatus.lastDataTs != null){
                val historyList = getHistoryActivities(activityLastTime + 1,
                    uploadStatus.lastDataTs!! - 1, true)
                EvydLog.d2File(tag, " uploadDataFit---> historyList=${historyList.size}")
                if (historyList.isNotEmpty()) {
                    daysData.addAll(historyList)
                }
                readTimeStart = min(activityLastTime + 1, startTime)
            }
            EvydLog.d2File(
                tag,
                " uploadDataFit---> daysData=${daysData.size}"
            )
            val activityList = readActivitiesFit(readTimeStart, endTime)
            if (activityList.isNotEmpty()) {
                // 这里添加所有探测到的活动信息
                hisActivities.addAll(activityList)
            }
            EvydLog.d2File(tag, " uploadDataFit---> activityList=${activityList.size}")
            daysData.removeAll { (it.endTs ?: 0) <= (uploadStatus?.lastActivityTs ?: 0) }
            for (m in dayRanges) {
                EvydLog.d2File(tag, " readSampleData--->${m.startTime} - ${m.endTime}")
                // A non-ActivityTrace result gives no entry for this range.
                val rawData = egnc.moh.obdetia.health.fit.HealthDataUtil.getInstance().readSampleData(m.startTime, m.endTime, HealthSource.dataSync) as? ActivityTrace ?: continue
                EvydLog.d2File(tag, " readSampleData--->${GsonUtils.toJson(rawData)}")
                val activities = ArrayList<ActivityTrace>()
                val dayTime = HealthDataUtil.getInstance().getDayStart(m.startTime)
                val removeActivities = ArrayList<ActivityData>()
                for (daysDatum in daysData) {
                    val timeStamp = daysDatum.startTs
                    val timeStamp2 = daysDatum.endTs
                    if (timeStamp == null ||
                        timeStamp2 == null ||
                        timeStamp < dayTime ||
                        egnc.moh.obdetia.health.fit.HealthDataUtil.getInstance().getDayStart(timeStamp2) != dayTime
                    ) {
                        continue
                    }
                    activities.addAll(daysDatum.activities ?: emptyList())
                    removeActivities.add(daysDatum)
                }
                daysData.removeAll(removeActivities)
                val acdData = ActivityData(
                    m.startTime, m.endTime,
                    rawData.steps,
                    rawData.userInputSteps.toLong(),
                    rawData.distance,
                    rawData.calories,
                    rawData.heartRate,
                    activities
                )
                val iterator = hisActivities.iterator()
                while (iterator.hasNext()) {
                    val item = iterator.next()
                    val endTime = item.endTs ?: 0
                    if (item.endFlag == true && endTime > 0
                        && (item.startTs ?: 0) > 0
                        && m.startTime <= endTime
                        && m.endTime >= endTime) {
                        activities.add(item)
                        iterator.remove()
                    }
                }
                activities.removeAll { (it.endTs ?: 0) <= (uploadStatus?.lastActivityTs ?: 0) }
                daysData.add(acdData)
            }
            val iterator = daysData.iterator()
            while (iterator.hasNext()){
                val next = iterator.next()
                if((next.calories ?: 0) == 0L
                    && (next.steps ?: 0) == 0L
                    && (next.distance ?: 0) == 0L
                    && (next.heartRate ?: 0) == 0L
                    && (next.startTs ?: 0) >= startTime){
                    val msg: Map<String, Any> = mapOf(
                        "name" to "emptyData",
                        "data" to GsonUtils.toJson(next)
                    )
                    HealthProvider.getInstance().logReport(msg)
                    iterator.remove()
                }
            }

            if (daysData.isEmpty()) {
                val msg: Map<String, Any> = mapOf(
                    "name" to "uploadData",
                    "daysData" to "emptyData"
                )
                HealthProvider.getInstance().logReport(msg)
                EvydLog.d2File(tag, " uploadDataFit failed by daysData empty")
                return
            }
            EvydLog.d2File(tag, "daysData-uploadDataFit--->${GsonUtils.toJson(daysData)}")
            val msg: Map<String, Any> = mapOf(
                "name" to "uploadDataFitResult",
                "daysData" to GsonUtils.toJson(daysData)
            )
            HealthProvider.getInstance().logReport(msg)

            val globalHealthBean = GlobalHealthBean(null, daysData)
            addActivityNameLabelBeforeUpload(globalHealthBean, true)
            HealthProvider.getInstance().globalUpload(globalHealthBean) {
                EvydLog.d2File(tag, " uploadDataFit---> result $it")
            }

        } catch (e: Exception) {
            val msg: Map<String, Any> = mapOf(
                "name" to "uploadDataFit",
                "exception" to ExceptionUtils.convert(e)
            )
            HealthProvider.getInstance().logReport(msg)
            e.printStackTrace()
        }
    }
    // ========================= Google Fit FUNCTIONS =================================== //

    private fun timerStart() {
        // A second start is ignored while a timer exists; destroy sets it back to null so that a
        // later start creates a new one.
        if (timer != null) {
            return
        }
        timer = Timer()
        // The first run and the repeat period are both gloablLoopInterval + 5 seconds; for
        // example, a value of 25 gives 30 000 ms. TimerTask runs on the Timer's own thread, not
        // the main thread.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                reportByMinutes()
            }
        }, TimeUnit.SECONDS.toMillis(gloablLoopInterval + 5L), TimeUnit.SECONDS.toMillis(gloablLoopInterval + 5L))

    }

    /**
     * Uses the cached lastDataTs when it is positive. Otherwise it fetches the status again and
     * queues a window only when that fetch is valid, so a tick with no usable status queues
     * nothing.
     */
    private fun reportByMinutes() {
        val lastReportTime = uploadStatus?.lastDataTs ?: 0
        if (lastReportTime <= 0) {
            syncUploadStatus { isValid, status ->
                if (isValid) {
                    reportByMinutesAddTask(status?.lastDataTs ?: 0)
                }
            }
        } else {
            reportByMinutesAddTask(lastReportTime)
        }
    }
    private fun reportByMinutesAddTask(lastReportTime: Long) {
        EvydLog.d2File(
            tag,
            " reportByMinutes---> starTime ${Date(lastReportTime).toLocaleString()}"
        )
        // Each window runs from the given time to now and is handled by the worker thread; the
        // third argument is left null.
        taskQueque.add(TimeTaskOptions(lastReportTime, System.currentTimeMillis(), null))
    }



}
