/*
 * Runs the live route-tracking screen. It wires the stop, pause and resume buttons, fetches the
 * activity detail from the server, and turns each server status into a screen change. Ongoing and
 * pause show the map, timer and properties. End and complete open the summary, abort closes the
 * screen, and auto end shows a one-time dialog. Status reaches this class from update, from the
 * finish, pause and resume calls, and from the listeners registered on the shared upload manager.
 * The manager's start, pause and stop calls are kept in step with whichever screen state is shown,
 * and the timer and property delegates are created on the first showDetail and then reused.
 */
package com.welvolor.core.mobile.android.health.newtrack.delegate

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.welvolor.core.mobile.android.health.R
import com.welvolor.core.mobile.android.health.model.ActivityDataReponse
import com.welvolor.core.mobile.android.health.model.ActivityDetail
import com.welvolor.core.mobile.android.health.model.ActivityTrackStatus
import com.welvolor.core.mobile.android.health.net.HealthProvider
import com.welvolor.core.mobile.android.health.newtrack.NewTrackActivity
import com.welvolor.core.mobile.android.health.newtrack.NewTrackDialog
import com.welvolor.core.mobile.android.health.newtrack.NewTrackUploadManager
import com.welvolor.core.mobile.android.health.track.OnDataChangedListener
import com.welvolor.core.mobile.android.health.track.OnStatusChangeTimeListener
import com.welvolor.core.mobile.android.health.track.OnStatusChangedListener
import com.welvolor.core.mobile.android.health.track.TrackErrorCode
import com.welvolor.core.mobile.android.health.track.UploadDataCallback
import com.welvolor.core.mobile.android.health.track.UploadStatus
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.EVYDScheme
import com.welvolor.toast.EvydToast
import com.google.gson.Gson
import egnc.moh.base.compat.ResourceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Bound to one screen instance. Construction registers listeners on the shared upload manager and
 * starts a detail fetch at once, so finish must be called before the screen goes away.
 */
internal class NewTrackDelegate(var activity: NewTrackActivity) {

    val tag = "TrackDelegate"

    /**
     * Each view is looked up once, on first use. The !! turns a missing id into a
     * NullPointerException at that moment, which for the three buttons is during init.
     */
    private val stopBtn by lazy {
        activity.findViewById<View>(
            R.id.stop
        )!!
    }
    private val resumeBtn by lazy {
        activity.findViewById<View>(
            R.id.resume
        )!!
    }
    private val resumeButtons by lazy {
        activity.findViewById<View>(
            R.id.resumeButtons
        )!!
    }
    private val pauseBtn by lazy {
        activity.findViewById<View>(
            R.id.pause
        )!!
    }
    private val merchantContainer by lazy {
        activity.findViewById<View>(
            R.id.merchantContainer
        )!!
    }
    private val merchantTitle by lazy {
        activity.findViewById<TextView>(
            R.id.merchantTitle
        )!!
    }
    private val merchantContent by lazy {
        activity.findViewById<TextView>(
            R.id.merchantContent
        )!!
    }
    /**
     * Main-looper handler, so the screenshot request, the delayed finish and the delayed pause UI
     * all run on the UI thread.
     */
    private val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    private val mapDelegate: NewTrackMapDelegate
    /**
     * Stays null until the first ongoing or pause detail reaches showDetail, so property updates
     * that arrive before then are dropped.
     */
    private var newTrackPropertyDelegate: NewTrackPropertyDelegate? = null

    /**
     * Also created in showDetail. Every use goes through ?. so timer calls made before that point
     * do nothing.
     */
    var timerDelegate: TimerDelegate? = null

    /**
     * Last detail from the server. onDataChanged and changeTimeByDuration change its fields in
     * place, and goSummary reads its recordId.
     */
    var detail: ActivityDetail? = null

    /**
     * Time of the last fetch in epoch milliseconds, used by the 500 ms throttle in update.
     */
    private var lastUpdate: Long = 0

    /**
     * Set once and never reset, so the auto-finish dialog appears at most once per delegate,
     * however many paths report an auto end.
     */
    private var _showAutoFinishDialog = false

    /**
     * The three listeners are kept as fields so that finish can unregister the same instances that
     * init registered. onDataChanged and onStatusChanged move their work onto the UI thread
     * themselves.
     */
    private val dataChangedListener = object : OnDataChangedListener {
        override fun onDataChanged(data: ActivityDataReponse?, speed: Double?, distance: Double?) {
            this@NewTrackDelegate.onDataChanged(data, speed, distance)
        }
    }
    private val statusChangedListener = object : OnStatusChangedListener {
        override fun onStatusChanged(status: UploadStatus?) {
            this@NewTrackDelegate.onStatusChanged(status)
        }
    }
    private val statusChangeTimeListener = object : OnStatusChangeTimeListener {
        override fun onStatusChangeTime(time: Long?, status: String?) {
            EvydLog.e2File(tag, "onStatusChangeTime ---> $time")
            this@NewTrackDelegate.onStatusChangeTime(time, status)
        }
    }

    /**
     * Click listeners are attached first, then the map delegate is built, the listeners are
     * registered, and the first fetch runs. Because lastUpdate starts at 0, this first update
     * always passes the throttle.
     */
    init {
        stopBtn.setOnClickListener {
            activity.logClickAction("end_button_ongoing")
            onStopButton()
        }
        pauseBtn.setOnClickListener {
            activity.logPauseAction()
            onPauseButton()
        }
        resumeBtn.setOnClickListener {
            activity.logResumeAction()
            onResumeButton()
        }
        mapDelegate = NewTrackMapDelegate(activity.mapContainer, activity)
        val newTrackUploadManager = NewTrackUploadManager.getInstance()
        newTrackUploadManager.registerDataChangedListener(dataChangedListener)
        newTrackUploadManager.registerStatusChangedListener(statusChangedListener)
        newTrackUploadManager.registerStatusChangeTimeListener(statusChangeTimeListener)
        update(false)
    }

    /**
     * Clears the timer listener before stopping the timer, then unregisters the three listener
     * instances so manager callbacks stop reaching this delegate.
     */
    fun finish() {
        timerDelegate?.listener = null
        timerDelegate?.stopTimer()
        val newTrackUploadManager = NewTrackUploadManager.getInstance()
        newTrackUploadManager.unRegisterDataChangedListener(dataChangedListener)
        newTrackUploadManager.unRegisterStatusChangedListener(statusChangedListener)
        newTrackUploadManager.unRegisterStatusChangeTimeListener(statusChangeTimeListener)
    }

    /**
     * Throttled to one fetch per 500 ms. For example, with lastUpdate 800 a call at 1000 returns
     * at once, since 200 < 500. refresh true skips the spinner and keeps the screen open when the
     * server returns no data.
     */
    fun update(refresh: Boolean = false) {
        if (System.currentTimeMillis() - lastUpdate < 500) {
            return
        }
        if (!refresh) startLoading()
        lastUpdate = System.currentTimeMillis()
        EvydLog.e2File(tag, "get activity detail")
        HealthProvider.getInstance().getActivityDetail(activity.recordId, "routines", null) {
            val data = it?.data
            EvydLog.e2File(tag, "data = $data")
            stopLoading()
            activity.titleBar.titleView.text = data?.name ?: ""
            // An auto-abort code shows the dialog with a null status, so dismissing it closes the
            // screen instead of opening the summary.
            if (it?.code == TrackErrorCode.ERROR_ACTIVITY_AUTO_ABORT) {
                showAutoFinishDialog(null)
                return@getActivityDetail
            } else if (it?.code == TrackErrorCode.ERROR_ACTIVITY_NOT_EXIST) {
                NewTrackUploadManager.getInstance().stop()
                activity.finish()
            }
            // A null detail closes the screen only on the first load. On a refresh it is ignored
            // and the current screen stays.
            if (data == null && !refresh) {
                activity.finish()
            } else if (data != null) {
                detail = data
                NewTrackUploadManager.getInstance().setHistory(data.routePoints)
                // endType 2 is checked before status. The server status is handed to the dialog,
                // which uses it to choose between summary and close after dismissal.
                if (it?.data?.endType == 2L) {
                    detail = data
                    showAutoFinishDialog(it?.data?.status)
                    return@getActivityDetail
                }
                EvydLog.e2File(tag, "status = ${data.status}")
                // Status routing: abort closes the screen, complete or end stop tracking and open
                // the summary, and ongoing or pause show the live screen. Any other status leaves
                // the screen as it is.
                if (data.status == ActivityTrackStatus.abort) {
                    NewTrackUploadManager.getInstance().stop()
                    activity.finish()
                } else if (data.status == ActivityTrackStatus.complete || data.status == ActivityTrackStatus.end) {
                    NewTrackUploadManager.getInstance().stop()
                    goSummary()
                } else if (data.status == ActivityTrackStatus.ongoing || data.status == ActivityTrackStatus.pause) {
                    showDetail()
                }
            }
        }
    }

    /**
     * Stops the upload manager and the timer before the dialog appears. After dismissal, a status
     * of complete or end opens the summary; anything else, null included, closes the screen.
     */
    fun showAutoFinishDialog(status: String?) {
        if (_showAutoFinishDialog) return
        _showAutoFinishDialog = true

        NewTrackUploadManager.getInstance().stop()
        timerDelegate?.stopTimer()
        EvydLog.d2File(tag, "call showAutoFinishDialog ---->")
        val dialog = NewTrackDialog(activity)
        dialog.hideCancel = true
        activity.logDisplay("day end pop-up")
        dialog.setOnShowListener {
            EvydLog.d2File(tag, " showAutoFinishDialog ----> is already shown")
        }
        dialog.setOnDismissListener {
            activity.logClickAction("continue")
            if (status == ActivityTrackStatus.complete || status == ActivityTrackStatus.end) {
                goSummary()
            } else {
                activity.finish()
            }
        }
        // The arguments are title, message, an empty cancel label and the confirm label, with no
        // click callbacks. Navigation is left entirely to the dismiss listener.
        dialog.config(
            ResourceManager.getString(
                activity,
                R.string.health_track_auto_end_title
            ),
            ResourceManager.getString(
                activity,
                R.string.health_track_auto_end_message
            ),
            "",
            ResourceManager.getString(
                activity,
                R.string.health_track_auto_end_sure
            ), null, null
        )
        dialog.show()
    }

    /**
     * When tracking is running, pending data is force-uploaded first and the stop flow starts only
     * on success. A failed upload shows a toast and leaves the session running.
     */
    fun endByBackPress() {
        if (NewTrackUploadManager.getInstance().isStart()) {
            startLoading()
            NewTrackUploadManager.getInstance().forceUpload(object : UploadDataCallback {
                override fun onFailure() {
                    activity.runOnUiThread {
                        stopLoading()
                        showToast(R.string.health_track_end_fail)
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
     * Reached from the confirm button of the end-check dialog. It differs from onStopButton only
     * in passing true as the third argument and then routing the returned status through
     * onStatusChanged. A null response also shows the end-failure toast.
     */
    fun forceEndActivity() {
        startLoading()
        CoroutineScope(Dispatchers.Main).launch {
            val latLon = NewTrackUploadManager.getInstance().lastLocation
            val detailCall = HealthProvider.getInstance().finishActivityTrack(
                latLon?.longitude,
                latLon?.latitude,
                true,
                "routines",
            )
            stopLoading()
            onStatusChanged(UploadStatus(detailCall?.data?.status))
            if (detailCall == null) {
                showToast(R.string.health_track_end_fail)
            }
        }
    }

    /**
     * Asks the server to finish the track at the last known location. The result is checked in
     * order: endType 2, success, end-check code, not-exist code, auto-abort code, and otherwise a
     * failure toast.
     */
    private fun onStopButton() {
        startLoading()
        CoroutineScope(Dispatchers.Main).launch {
            val latLon = NewTrackUploadManager.getInstance().lastLocation
            val detailCall = HealthProvider.getInstance().finishActivityTrack(
                latLon?.longitude,
                latLon?.latitude,
                false,
                "routines"
            )
            EvydLog.e2File(tag, "finishActivityTrack --> ${Gson().toJson(detailCall)}")
            // On success (code 0) the spinner stays up until the screenshot step ends; it is
            // hidden here only for a null response or a nonzero code.
            if (detailCall == null || detailCall.code != 0)
                stopLoading()

            if (detailCall?.data?.endType == 2L) {
                showAutoFinishDialog(detailCall?.data?.status)
            } else if (detailCall?.isSuccess() == true) {
                // Uploading is paused and the map screenshot is taken on the main handler. The
                // summary opens even when the screenshot is null, in which case nothing is
                // uploaded.
                NewTrackUploadManager.getInstance().pause()
                handler.post {
                    mapDelegate.getScreenShot {
                        CoroutineScope(Dispatchers.Main).launch {
                            if (null != it) {
                                HealthProvider.getInstance()
                                    .uploadBitmap(1, it, detail?.recordId)
                            }
                            stopLoading()
                            goSummary()
                        }
                    }
                }
            } else if (detailCall?.code == TrackErrorCode.ERROR_ACTIVITY_END_CHECK) {
                // The dialog shows the server's message. Its first button forces the end through
                // forceEndActivity, and the second only logs the click. Any dismissal hides the
                // spinner left by the stop call.
                val dl = NewTrackDialog(activity)
                dl.setOnDismissListener {
                    stopLoading()
                }
                // An empty close listener is assigned, so tapping close does nothing beyond what
                // the dialog does itself.
                dl.closeClickListner = View.OnClickListener {
                }
                activity.logDisplay("10-min pop-up")
                dl.config(
                    ResourceManager.getString(
                        activity,
                        R.string.less_than_10_leave_first_title
                    ),
                    detailCall.msg,
                    ResourceManager.getString(
                        activity,
                        R.string.health_track_force_cancel
                    ),
                    ResourceManager.getString(
                        activity,
                        R.string.health_track_keep_going
                    ),
                    {
                        activity.logClickAction("end_button_popup")
                        forceEndActivity()
                    },
                    {
                        activity.logClickAction("keep_going_button")
                    }
                )
                dl.show()
            } else if (detailCall?.code == TrackErrorCode.ERROR_ACTIVITY_NOT_EXIST) {
                NewTrackUploadManager.getInstance().stop()
                activity.finish()
            } else if (detailCall?.code == TrackErrorCode.ERROR_ACTIVITY_AUTO_ABORT) {
                showAutoFinishDialog(null)
            } else {
                showToast(R.string.health_track_end_fail)
            }
        }
    }

    fun showToast(resId: Int) {
        // The toast text is resolved through the resource manager, and 0 is passed as the second
        // argument.
        EvydToast.show(ResourceManager.getString(activity, resId), 0)
    }

    /**
     * The timer stops first so the shown time freezes while the pause is in flight, then pending
     * data is flushed. If the flush fails, the timer and the upload manager are restarted.
     * Otherwise the server's pause reply decides the UI: pause shows the paused controls, ongoing
     * shows the running controls.
     */
    private fun onPauseButton() {
        startLoading()
        timerDelegate?.stopTimer()
        NewTrackUploadManager.getInstance().forceUpload(object : UploadDataCallback {
            override fun onFailure() {
                activity.runOnUiThread {
                    showToast(R.string.health_track_pause_fail)
                    timerDelegate?.startTimer()
                    NewTrackUploadManager.getInstance().start()
                    stopLoading()
                }
            }

            override fun onSuccess() {
                activity.runOnUiThread {
                    HealthProvider.getInstance()
                        .pauseActivity(mutableMapOf<String, Any>("routineType" to "routines")) {
                            stopLoading()
                            // A null reply counts as a failed pause: the toast shows and the timer
                            // restarts. The upload manager was not paused on this path, so it is
                            // left as it is.
                            if (it == null) {
                                showToast(R.string.health_track_pause_fail)
                                timerDelegate?.startTimer()
                                return@pauseActivity
                            }
                            if (it?.data?.endType == 2L) {
                                showAutoFinishDialog(it?.data?.status)
                                return@pauseActivity
                            }
                            onStatusChanged(UploadStatus(it?.data?.status))
                            if (it?.data?.status == ActivityTrackStatus.pause) {
                                showPauseUI()
                                NewTrackUploadManager.getInstance().pause()
                            } else if (it?.data?.status == ActivityTrackStatus.ongoing) {
                                showResumeUI()
                                NewTrackUploadManager.getInstance().start()
                            }
                        }
                }
            }
        })
    }

    fun stopLoading() {
        // Hides the overlay without any check, so it is a no-op when the overlay is already
        // hidden.
        activity.newTrackLoadingView.visibility = View.GONE
    }

    /**
     * Returns early if the overlay is already visible, so the GIF is not loaded again. It also
     * skips finishing or destroyed activities, because Glide rejects loads for a destroyed
     * activity.
     */
    private fun startLoading() {
        if (activity.newTrackLoadingView.visibility == View.VISIBLE) return
        if (activity.isFinishing || activity.isDestroyed) return
        activity.newTrackLoadingView.visibility = View.VISIBLE
        Glide.with(activity.newTrackLoadingView.loading).asGif()
            .load(R.drawable.loading)
            .into(activity.newTrackLoadingView.loading)
    }

    /**
     * Asks the server to resume. endType 2 shows the auto-finish dialog. Codes 20000005 and
     * 20000010 both close the screen, and only the first also stops uploading. Every other reply
     * falls through to the status routing below, after a failure toast when needed.
     */
    private fun onResumeButton() {
        startLoading()
        HealthProvider.getInstance()
            .resumeActivity(mutableMapOf<String, Any>("routineType" to "routines")) { detailCall ->
                stopLoading()
                if (detailCall?.data?.endType == 2L) {
                    showAutoFinishDialog(detailCall?.data?.status)
                } else if (detailCall?.code == 20000005) {
                    NewTrackUploadManager.getInstance().stop()
                    activity.finish()
                } else if (detailCall?.code == 20000010) {
                    activity.finish()
                } else {
                    if (detailCall?.isSuccess() != true) {
                        showToast(R.string.health_track_resume_fail)
                    }
                    // The server's latest device upload time is passed to the manager only when it
                    // is greater than 0.
                    detailCall?.data?.latestDeviceUploadTs?.takeIf { it > 0 }
                        ?.let { NewTrackUploadManager.getInstance().updateLatestDeviceUploadTs(it) }
                    // On ongoing, the remaining duration goes to the timer as the next pause time
                    // before the running controls and uploading restart. Any other status, null
                    // included, goes through onStatusChanged.
                    if (detailCall?.data?.status == ActivityTrackStatus.ongoing) {
                        statusChangeTimeListener.onStatusChangeTime(
                            detailCall?.data?.remainStatusChangedDurationTs,
                            ActivityTrackStatus.pause
                        )
                        showResumeUI()
                        NewTrackUploadManager.getInstance().start()
                    } else {
                        onStatusChanged(UploadStatus(detailCall?.data?.status))
                    }
                }
            }
    }

    /**
     * Paused controls: the resume and stop group appears, the pause button hides and the timer
     * stops. showResumeUI is the exact inverse.
     */
    fun showPauseUI() {
        EvydLog.e2File(tag, "showPauseUI-----------------\n")
        resumeButtons.visibility = View.VISIBLE
        pauseBtn.visibility = View.GONE
        timerDelegate?.stopTimer()
    }

    fun showResumeUI() {
        EvydLog.e2File(tag, "showResumeUI-----------------\n")
        resumeButtons.visibility = View.GONE
        pauseBtn.visibility = View.VISIBLE
        timerDelegate?.startTimer()
    }

    /**
     * Stops uploading and destroys the timer, then sends the goSummaryNew scheme event with the
     * recordId, which is empty when there is no detail. The screen closes 1000 ms later instead of
     * immediately.
     */
    fun goSummary() {
        NewTrackUploadManager.getInstance().stop()
        timerDelegate?.stopTimer()
        timerDelegate?.destroy()
        EVYDScheme.getInstance().callFlutterEvent(
            "goSummaryNew",
            mapOf("recordId" to (detail?.recordId ?: "")),
            null
        )
        handler.postDelayed({
            activity.finish()
        }, 1000)
    }

    /**
     * Runs on every update that returns ongoing or pause. The timer and property delegates are
     * built only on the first run, and later runs pass them the fresh detail. The timer's listener
     * sends its callbacks to changeTimeByDuration.
     */
    private fun showDetail() {
        activity.properties.visibility = View.VISIBLE
        mapDelegate.loadMap()
        if (null == timerDelegate) {
            timerDelegate = TimerDelegate(this)
            timerDelegate?.listener = (object : OnStatusChangeTimeListener {
                override fun onStatusChangeTime(time: Long?, status: String?) {
                    changeTimeByDuration(time, status)
                }
            })
        }
        val newTrackUploadManager = NewTrackUploadManager.getInstance()
        newTrackUploadManager.setActivityInfo(
            detail?.name ?: "",
            detail?.recordId ?: ""
        )
        timerDelegate?.detail = detail

        if (null == newTrackPropertyDelegate) {
            // The !! holds because the block above has just guaranteed that timerDelegate is set.
            newTrackPropertyDelegate = NewTrackPropertyDelegate(this, mapDelegate, timerDelegate!!)
            newTrackPropertyDelegate?.bindField()
        }

        EvydLog.e2File(tag, "activeTime:" + detail?.activeTime.toString())
        detail?.activeTime?.let {
            // The server's active time replaces the timer's local count so the display matches the
            // server after each fetch.
            timerDelegate?.updateActiveTimeByServer(it.toLong())
        }

        if (detail?.status == ActivityTrackStatus.ongoing) {
            showResumeUI()
            // When the detail has no upload timestamp, the current time is used as the manager's
            // latest device upload time.
            newTrackUploadManager.updateLatestDeviceUploadTs(
                detail?.latestDeviceUploadTs ?: System.currentTimeMillis()
            )
            newTrackUploadManager.start()
        } else {
            NewTrackUploadManager.getInstance().pause()
            showPauseUI()
        }

        var merchant = detail?.activityMerchant

        // The merchant block shows only when the merchant has a non-empty name, and its content
        // line holds the address. A missing merchant hides the block.
        merchant?.apply {
            val title = name
            if (title.isNullOrEmpty()) {
                merchantContainer.visibility = View.GONE
            } else {
                merchantContainer.visibility = View.VISIBLE
                merchantTitle.text = title
                merchantContent.text = address
            }
        } ?: let {
            merchantContainer.visibility = View.GONE
        }

        // Passes the remaining time before a status change to the timer as its next pause time. A
        // null value leaves the timer unchanged.
        statusChangeTimeListener.onStatusChangeTime(
            detail?.remainStatusChangedDurationTs,
            ActivityTrackStatus.pause
        )
        newTrackPropertyDelegate?.update()
    }

    /**
     * Distance and calories in the detail are overwritten only when the report carries them, so a
     * partial report keeps the older values. A reported active time also replaces the timer's
     * count.
     */
    fun onDataChanged(data: ActivityDataReponse?, speed: Double?, distance: Double?) {
        activity.runOnUiThread {
            data?.let {
                detail?.distance = it.distance?.toDouble() ?: detail?.distance
                detail?.calories = it.calories?.toDouble() ?: detail?.calories
            }
            newTrackPropertyDelegate?.onDataChanged(data, speed, distance)
            mapDelegate.onDataChanged(data, speed, distance)
            data?.activeTime?.let {
                timerDelegate?.updateActiveTimeByServer(it)
            }
        }
    }

    /**
     * A null status is ignored. autoEnd takes priority over the status value. Any status outside
     * end, complete, pause, ongoing and abort changes nothing.
     */
    fun onStatusChanged(status: UploadStatus?) {
        activity.runOnUiThread {
            if (status == null) return@runOnUiThread
            if (status.autoEnd) {
                // auto end
                showAutoFinishDialog(status.status)
                return@runOnUiThread
            }
            if (status.status == ActivityTrackStatus.end
                || status.status == ActivityTrackStatus.complete
            ) {
                NewTrackUploadManager.getInstance().stop()
                goSummary()
            } else if (status.status == ActivityTrackStatus.pause
                || status.status == ActivityTrackStatus.ongoing
            ) {
                if (status.status == ActivityTrackStatus.pause) {
                    showPauseUI()
                    NewTrackUploadManager.getInstance().pause()
                } else {
                    showResumeUI()
                    NewTrackUploadManager.getInstance().start()
                }
            } else if (status.status == ActivityTrackStatus.abort) {
                NewTrackUploadManager.getInstance().stop()
                activity.finish()
            }
        }
    }

    /**
     * Only the time is used and the status argument is ignored. Besides manager callbacks, this is
     * called directly by showDetail and onResumeButton.
     */
    fun onStatusChangeTime(time: Long?, status: String?) {
        time?.let {
            timerDelegate?.updateNextPauseTime(it)
        }
    }

    /**
     * Example: time 300 forces an upload, then switches to the pause screen 300 ms later with
     * status set to pause. Time 0 or 1000 only forces the upload. Null, negative or larger values
     * do nothing.
     */
    private fun changeTimeByDuration(
        time: Long?,
        status: String?
    ) {
        time?.let {
            // 首先当前时间为状态变化前1s，强制上传一次
            if (it in 0..1000) {
                NewTrackUploadManager.getInstance().forceUpload(null)
            }

            if (it < 1000 && it > 0) {
                // 延迟到状态变化时刻后切换为暂停界面
                val delay = max(0L, it)
                // The posted runnable only changes the local status and switches the UI. It makes
                // no server call and does not pause the upload manager.
                handler.postDelayed(Runnable {
                    detail?.status = ActivityTrackStatus.pause
                    showPauseUI()
                }, delay)
            }
        }
    }
}
