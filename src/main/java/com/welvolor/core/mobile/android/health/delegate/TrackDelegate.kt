/*
 * Runs the tracking screen for one activity record. It loads the record's detail from the server
 * and, based on its status, shows the live tracking UI, opens the Flutter summary, or closes the
 * screen. Data, status and status-change-time events arrive from the shared TrackUploadManager
 * through three listener fields. Button actions (pause, resume, stop) flush or pause uploads and
 * call the server, then switch the view model, the TimerDelegate and the upload manager together.
 * The TimerDelegate is created on the first detail display, and finish() undoes the listener
 * registration done in init.
 */
package com.welvolor.core.mobile.android.health.delegate

import android.os.Handler
import android.os.Looper
import com.welvolor.core.mobile.android.health.R
import com.welvolor.core.mobile.android.health.activity.TrackActivity
import com.welvolor.core.mobile.android.health.activity.TrackLogReport
import com.welvolor.core.mobile.android.health.config.HealthConfig.Companion.logD
import com.welvolor.core.mobile.android.health.config.HealthConfig.Companion.logE
import com.welvolor.core.mobile.android.health.model.ActivityDataReponse
import com.welvolor.core.mobile.android.health.model.ActivityDetail
import com.welvolor.core.mobile.android.health.model.ActivityTrackStatus
import com.welvolor.core.mobile.android.health.net.HealthProvider
import com.welvolor.core.mobile.android.health.track.OnDataChangedListener
import com.welvolor.core.mobile.android.health.track.OnStatusChangeTimeListener
import com.welvolor.core.mobile.android.health.track.OnStatusChangedListener
import com.welvolor.core.mobile.android.health.track.TrackUploadManager
import com.welvolor.core.mobile.android.health.track.UploadDataCallback
import com.welvolor.core.mobile.android.health.track.UploadStatus
import com.welvolor.mobile.scheme.EVYDScheme
import com.welvolor.toast.EvydToast
import com.welvolor.toast.ToastType
import com.google.gson.Gson
import egnc.moh.base.model.BaseBean
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Callers pass each server response to doAction; when it returns true the response has already
 * been handled, so the caller returns at once.
 */
internal class TrackDelegate(override var activity: TrackActivity) : IAutoFinishAction, IAPIAction {

    val tag: String = "TrackDelegate"
    private val handler = Handler(Looper.getMainLooper())
    var detail: ActivityDetail? = null
    /**
     * Start time of the last accepted update() request, used for its 500 ms throttle; 0 lets the
     * first call through.
     */
    private var lastUpdate = 0L
    var mapDelegate: TrackMapDelegate
    /**
     * Set once the auto-finish dialog has been shown and never reset, so this delegate shows the
     * dialog at most once.
     */
    private var _showAutoFinishDialog = false
    var timerDelegate: TimerDelegate? = null
    /**
     * Kept as fields so finish() can unregister the exact instances that init registered.
     */
    private val dataChangedListener = object : OnDataChangedListener {
        override fun onDataChanged(data: ActivityDataReponse?, speed: Double?, distance: Double?) {
           this@TrackDelegate.onDataChanged(data, speed, distance)
        }
    }
    private val statusChangedListener = object : OnStatusChangedListener{
        override fun onStatusChanged(status: UploadStatus?) {
            this@TrackDelegate.onStatusChanged(status)
        }
    }
    private val statusChangeTimeListener = object : OnStatusChangeTimeListener{
        override fun onStatusChangeTime(time: Long?, status: String?) {
            logE(tag, "onStatusChangeTime ---> $time")
            this@TrackDelegate.onStatusChangeTime(time, status)
        }
    }

    /**
     * Detaches and stops the timer before unregistering the three listeners, undoing what init and
     * showDetail set up.
     */
    fun finish() {
        timerDelegate?.listener = null
        timerDelegate?.stopTimer()
        TrackUploadManager.getInstance().unRegisterDataChangedListener(dataChangedListener)
        TrackUploadManager.getInstance().unRegisterStatusChangedListener(statusChangedListener)
        TrackUploadManager.getInstance().unRegisterStatusChangeTimeListener(statusChangeTimeListener)
    }

    /**
     * Kotlin runs property initializers and init blocks in textual order, so the listener fields
     * and lastUpdate above are already set when they are registered and read here.
     */
    init {
        mapDelegate = TrackMapDelegate(activity)
        TrackUploadManager.getInstance().registerDataChangedListener(dataChangedListener)
        TrackUploadManager.getInstance().registerStatusChangedListener(statusChangedListener)
        TrackUploadManager.getInstance().registerStatusChangeTimeListener(statusChangeTimeListener)
        update()
    }

    /**
     * With refresh = true no spinner is shown, and a null result leaves the screen open instead of
     * closing it. lastUpdate is stamped when the request starts, so calls at t = 1000 and t = 1300
     * ms send a single request.
     */
    fun update(refresh: Boolean = false) {
        // Ignore requests arriving within 500 ms of the previous one
        if (System.currentTimeMillis() - lastUpdate < 500) {
            return
        }
        if (!refresh) {
            startLoading()
        }
        lastUpdate = System.currentTimeMillis()
        logE(tag, "get activity detail")
        HealthProvider.getInstance().getActivityDetail(activity.recordId, null, null) { bean ->
            val data = bean?.data
            logE(tag, "data = $data")
            stopLoading()
            // A null result keeps the previous detail, so later methods still see the last known
            // record.
            if (data != null) {
                detail = data
            }
            if (doAction(bean)) {
                return@getActivityDetail
            }
            // On a first load, an unhandled response without data closes the screen because there
            // is nothing to show.
            if (data == null) {
                if (!refresh) {
                    activity.finish()
                    return@getActivityDetail
                }
            }
            if (data != null) {

                // The route history is seeded before branching, so every status case starts from
                // the server's points.
                TrackUploadManager.getInstance().setHistory(data.routePoints)
                logE(tag, "status = ${data.status}")
                // Any status not listed here leaves the screen unchanged.
                when (data.status) {
                    ActivityTrackStatus.abort -> {
                        TrackUploadManager.getInstance().stop()
                        activity.finish()
                    }
                    ActivityTrackStatus.complete, ActivityTrackStatus.end -> {
                        TrackUploadManager.getInstance().stop()
                        goSummary()
                    }
                    ActivityTrackStatus.ongoing, ActivityTrackStatus.pause -> {
                        showDetail()
                    }
                }

            }
        }
    }

    /**
     * The getter builds a new array on each read.
     */
    override val actions: Array<(BaseBean<*>?) -> Boolean>
        get() = arrayOf(
            ::doAutoFinish,
            ::doNotExist,
            ::doEndCheck,
            ::doRefreshUI
        )

    /**
     * Upload and timer stop as soon as the dialog appears, before the user confirms. The passed
     * status then chooses between the summary (complete or end) and closing the screen.
     */
    fun showAutoFinishDialog(status: String?) {
        if(_showAutoFinishDialog){
            return
        }
        _showAutoFinishDialog = true
        TrackUploadManager.getInstance().stop()
        timerDelegate?.stopTimer()
        logD(tag, "call showAutoFinishDialog ---->")
        TrackLogReport.display("day end pop-up")
        activity.viewModel.showAutoFinishDialog(activity) {
            TrackLogReport.display("ok")
            if(status == ActivityTrackStatus.complete || status == ActivityTrackStatus.end){
                goSummary()
            } else{
                this.activity.finish()
            }
        }
    }

    /**
     * If tracking is running, pending data is flushed first and the stop flow runs only after the
     * flush succeeds. On failure, tracking continues and the spinner is hidden.
     */
    fun endByBackPress() {
        if (TrackUploadManager.getInstance().isStart()) {
            startLoading()
            TrackUploadManager.getInstance().forceUpload(object : UploadDataCallback {
                override fun onFailure() {
                    activity.runOnUiThread {
                        showToast(R.string.health_track_end_fail)
                        stopLoading()
                    }
                }

                override fun onSuccess() {
                    onStopButton()
                }

            })
        } else {
            onStopButton()
        }

    }

    /**
     * Same server call as onStopButton but with true as the third argument. The returned status
     * goes through onStatusChanged, so an end or complete status opens the summary.
     */
    fun forceEndActivity() {
        startLoading()
        CoroutineScope(Dispatchers.Main).launch {
            val lastLocation = TrackUploadManager.getInstance().lastLocation
            val bean = HealthProvider.getInstance().finishActivityTrack(lastLocation?.longitude, lastLocation?.latitude, true, null)
            stopLoading()
            onStatusChanged(UploadStatus(bean?.data?.status))
            if (bean == null) {
                showToast(R.string.health_track_end_fail)
            }
        }
    }

    /**
     * The spinner is hidden early only on failure (null or code != 0). On success it stays up
     * until the screenshot is handled and the summary opens.
     */
    fun onStopButton() {
        TrackLogReport.click("end_button_ongoing")
        startLoading()
        CoroutineScope(Dispatchers.Main).launch {
            val lastLocation = TrackUploadManager.getInstance().lastLocation
            val bean = HealthProvider.getInstance().finishActivityTrack(lastLocation?.longitude, lastLocation?.latitude, false, null)
            logE(tag, "finishActivityTrack --> ${Gson().toJson(bean)}")
            if (bean == null || bean.code != 0) {
                stopLoading()
            }
            if (doAction(bean)) {
                return@launch
            }
            if (bean != null && bean.isSuccess) {
                // Uploads are only paused here; goSummary stops them afterwards.
                TrackUploadManager.getInstance().pause()
                // Posting to the main handler defers the screenshot to a later turn of the main
                // loop instead of taking it inside this coroutine step.
                handler.post {
                    mapDelegate.getScreenShot { bitmap ->
                        CoroutineScope(Dispatchers.Main).launch {
                            if (bitmap != null) {
                                // The upload runs before goSummary in the same coroutine. A null
                                // bitmap skips the upload but still leads to the summary.
                                HealthProvider.getInstance().uploadBitmap(0, bitmap, detail?.recordId)
                            }
                            stopLoading()
                            goSummary()
                        }
                    }
                }
            } else {
                showToast(R.string.health_track_end_fail)
            }
        }
    }

    fun showToast(resId: Int) {
        EvydToast.show(activity.getString(resId), ToastType.WARNING.level)
    }

    /**
     * The timer stops before the server agrees. A failed flush restarts the timer and uploads,
     * restoring the running state.
     */
    fun onPauseButton() {
        TrackLogReport.click("pause")
        startLoading()
        timerDelegate?.stopTimer()
        TrackUploadManager.getInstance().forceUpload(object : UploadDataCallback {
            override fun onFailure() {
                activity.runOnUiThread {
                    showToast(R.string.health_track_pause_fail)
                    timerDelegate?.startTimer()
                    TrackUploadManager.getInstance().start()
                    stopLoading()
                }
            }

            override fun onSuccess() {
                activity.runOnUiThread {
                    HealthProvider.getInstance().pauseActivity { bean ->
                        stopLoading()
                        // A null response counts as a failed pause, so the timer is restarted and
                        // nothing else changes.
                        if (bean == null) {
                            showToast(R.string.health_track_pause_fail)
                            timerDelegate?.startTimer()
                            return@pauseActivity
                        }
                        if (doAction(bean)) {
                            return@pauseActivity
                        }
                        // The status the server returns decides the UI. A pause request that comes
                        // back ongoing switches to the resume UI and restarts uploads.
                        onStatusChanged(UploadStatus(bean?.data?.status))
                        if (bean?.data?.status == ActivityTrackStatus.pause) {
                            showPauseUI()
                            TrackUploadManager.getInstance().pause()
                        } else if (bean?.data?.status == ActivityTrackStatus.ongoing) {
                            showResumeUI()
                            TrackUploadManager.getInstance().start()
                        }
                    }
                }
            }

        })
    }

    internal fun stopLoading() {
        activity.stopLoading()
    }

    /**
     * Skipped while the activity is finishing or destroyed; stopLoading above has no such check.
     */
    private fun startLoading(){
        if(activity.isFinishing || activity.isDestroyed){
            return
        }
        activity.startLoading()
    }

    /**
     * On ongoing, the server's remaining duration is passed to the status-time listener so the
     * timer schedules the next pause. Any other status goes through onStatusChanged.
     */
    fun onResumeButton() {
        TrackLogReport.click("resume")
        startLoading()
        HealthProvider.getInstance().resumeActivity { bean ->
            stopLoading()
            if (doAction(bean)) {
                return@resumeActivity
            }
            if (bean == null || !bean.isSuccess) {
                showToast(R.string.health_track_resume_fail)
            }
            // Only positive timestamps are applied; null or 0 keeps the manager's current value.
            bean?.data?.latestDeviceUploadTs?.takeIf { it > 0 }?.let {
                TrackUploadManager.getInstance().updateLatestDeviceUploadTs(it)
            }
            if (bean?.data?.status == ActivityTrackStatus.ongoing) {
                statusChangeTimeListener.onStatusChangeTime(
                    bean?.data?.remainStatusChangedDurationTs, ActivityTrackStatus.pause
                )
                showResumeUI()
                TrackUploadManager.getInstance().start()
            } else {
                onStatusChanged(UploadStatus(bean?.data?.status))
            }
        }
    }

    /**
     * Keeps the view model's paused flag and the running timer in step; showResumeUI below is its
     * mirror.
     */
    internal fun showPauseUI() {
        logE(tag, "showPauseUI-----------------\n")
        activity.viewModel.updateState(true)
        timerDelegate?.stopTimer()
    }

    internal fun showResumeUI() {
        logE(tag, "showResumeUI-----------------\n")
        activity.viewModel.updateState(false)
        timerDelegate?.startTimer()
    }

    /**
     * Stops uploads and destroys the timer, then asks Flutter to open the summary. The activity is
     * finished on success, error and notImplemented alike. A null detail sends an empty recordId.
     */
    internal fun goSummary() {
        TrackUploadManager.getInstance().stop()
        timerDelegate?.stopTimer()
        timerDelegate?.destroy()
        EVYDScheme.getInstance().callFlutterEvent("goSummary", mapOf("recordId" to (detail?.recordId
            ?: "")), object : MethodChannel.Result {
            override fun success(result: Any?) {
                this@TrackDelegate.activity.finish()
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                this@TrackDelegate.activity.finish()
            }

            override fun notImplemented() {
                this@TrackDelegate.activity.finish()
            }

        })
    }

    /**
     * Reached only from update() with non-null data, which the detail!! at the end relies on. The
     * timer is built once and reused on later refreshes, and its status-time events go to
     * changeTimeByDuration.
     */
    private fun showDetail() {
        if(timerDelegate == null){
            timerDelegate = TimerDelegate(this)
            timerDelegate!!.updateTimeText = {
                activity.viewModel.updateDuration(it)
            }
            timerDelegate?.listener = (object : OnStatusChangeTimeListener{
                override fun onStatusChangeTime(time: Long?, status: String?) {
                    changeTimeByDuration(time, status)
                }

            })
        }
        TrackUploadManager.getInstance()
            .setActivityInfo(detail?.name ?: "", detail?.recordId ?: "")
        timerDelegate?.detail = detail
        logE(tag, "activeTime:${detail?.activeTime}")
        detail?.activeTime?.let {
            timerDelegate?.updateActiveTimeByServer(it)
        }
        if (detail?.status == ActivityTrackStatus.ongoing) {
            showResumeUI()
            val uploadManager = TrackUploadManager.getInstance()
            // Falls back to the current time when the server sends no upload timestamp.
            uploadManager.updateLatestDeviceUploadTs(detail?.latestDeviceUploadTs ?: System.currentTimeMillis())
            uploadManager.start()
        } else {
            TrackUploadManager.getInstance().pause()
            showPauseUI()
        }
        // The remaining duration is fed to the timer in both branches, so a paused record still
        // gets its next status-change time.
        statusChangeTimeListener.onStatusChangeTime(
            detail?.remainStatusChangedDurationTs,
            ActivityTrackStatus.pause
        )
        activity.viewModel.updateByDetail(detail!!, timerDelegate!!)
    }

    /**
     * Runs on the UI thread. Server values replace the cached distance and calories only when
     * non-null, so a payload with distance = null keeps the previous distance.
     */
    fun onDataChanged(data: ActivityDataReponse?, speed: Double?, distance: Double?) {
        activity.runOnUiThread{
            data?.let {
                detail?.distance = it.distance?.toDouble()?:detail?.distance
                detail?.calories = it.calories?.toDouble()?:detail?.calories
            }
            activity.viewModel.updateDataChange(data, speed, distance)
            mapDelegate.onDataChanged(data, speed, distance)
            data?.activeTime?.let {
                timerDelegate?.updateActiveTimeByServer(it)
            }
        }
    }

    /**
     * autoEnd is checked first: an auto-ended record shows the dialog even when its status is
     * pause or ongoing. A null status does nothing.
     */
    fun onStatusChanged(status: UploadStatus?) {
        activity.runOnUiThread {
            status?.let {
                if (it.autoEnd) {
                    showAutoFinishDialog(it.status)
                } else if (it.status == ActivityTrackStatus.end || it.status == ActivityTrackStatus.complete) {
                    TrackUploadManager.getInstance().stop()
                    goSummary()
                } else if (it.status == ActivityTrackStatus.pause || it.status == ActivityTrackStatus.ongoing) {
                    if (status.status == ActivityTrackStatus.pause) {
                        showPauseUI()
                        TrackUploadManager.getInstance().pause()
                    } else {
                        showResumeUI()
                        TrackUploadManager.getInstance().start()
                    }
                }else if(it.status == ActivityTrackStatus.abort) {
                    TrackUploadManager.getInstance().stop()
                    activity.finish()
                }
            }
        }
    }

    /**
     * A null time leaves the timer's scheduled pause unchanged.
     */
    fun onStatusChangeTime(time: Long?, status: String?) {
        if(time != null) {
            timerDelegate?.updateNextPauseTime(time)
        }
    }

    // Within the last second before the scheduled pause: flush pending data, then switch to the paused UI when it elapses
    private fun changeTimeByDuration(time: Long?, status: String?) {
        time?.let {
            // The closed range 0..1000 also flushes at exactly 0 and 1000 ms, so a flush is sent
            // even when no delayed pause is posted.
            if ((0..1000L).contains(time)) {
                TrackUploadManager.getInstance().forceUpload(null)
            }
            if (time < 1000L && time > 0L) {
                // Delay is the remaining time, floored at zero: time = 300 gives a 300 ms delay;
                // time = 0 or 1000 only triggers the flush above, since this range is exclusive
                // at both ends.
                handler.postDelayed({
                    // Only the local copy is marked paused; the server's status still arrives
                    // later through the listeners.
                    detail?.status = ActivityTrackStatus.pause
                    showPauseUI()
                }, max(0L, time))
            }
        }
    }
}
