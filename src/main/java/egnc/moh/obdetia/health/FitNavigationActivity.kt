/*
 * Shows a live activity-tracking session on a Google Map with a timer, sport fields and pause,
 * resume and end controls. setListener registers the activity with RunningSportManager and loads
 * the activity detail. Depending on the server status, the page then opens the summary, fills in
 * the UI and adds the map, or closes. Location fixes from the map feed the manager, and the
 * manager's reportData callbacks redraw the route and refresh calories and distance. The pause and
 * end controls first push data through the manager and then call HealthProvider, and
 * isNormalStatus turns each server reply into button states, manager status, a summary jump or
 * closing. Ending a session frames the route and uploads a map snapshot before the reply is
 * applied.
 */
package egnc.moh.obdetia.health

import android.graphics.Bitmap
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.core.view.WindowInsetsControllerCompat
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ScreenUtils
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.EVYDScheme
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.gyf.immersionbar.ImmersionBar
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.model.BaseBean
import egnc.moh.base.pages.SimpleStateActivity
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.obdetia.health.model.ActivityDataReponse
import egnc.moh.obdetia.health.model.ActivityDetail
import egnc.moh.obdetia.health.model.ActivityStatusResponse
import egnc.moh.obdetia.health.model.ActivityTrackStatus
import egnc.moh.obdetia.health.net.HealthProvider
import egnc.moh.obdetia.nativeLib.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

// Resumes with null if the map does not deliver a snapshot within 5 seconds
suspend fun GoogleMap.snapShot() = suspendCoroutine<Bitmap?> { continuation ->
    val isReturn = AtomicBoolean(false)
    // The timeout and the snapshot callback race each other, and compareAndSet lets only the first
    // one resume the continuation, because a second resume would throw.
    val timer = Timer()
    timer.schedule(object : TimerTask() {
        override fun run() {
            timer.cancel()
            if (isReturn.compareAndSet(false, true)) {
                continuation.resume(null)
            }
        }

    }, 5000)
    // Cancelling the timer here stops the timeout from firing later; if the timeout already won,
    // this bitmap is dropped.
    snapshot { bitmap ->
        timer.cancel()
        if (isReturn.compareAndSet(false, true)) {
            continuation.resume(bitmap)
        }
    }
}

/**
 * Acts as its own map-ready callback and as a RunningSportManager listener, so it must be removed
 * from the manager on every path that closes it.
 */
class FitNavigationActivity: SimpleStateActivity(), OnMapReadyCallback, IRunSportListener {
    companion object {
        const val ID = "id"
    }
    /**
     * Set only by the map-loaded callback; screenshot() does nothing until it is true.
     */
    var mapLoaded = false

    /**
     * Compared with the timestamp of the newest live path point in updateCurrentPath to decide
     * whether the live line needs drawing.
     */
    private var renderTime = 0L
    /**
     * Deferred camera move that userLocationClick stores when no fix is known yet.
     */
    var userLocationRunning: ((Location) -> Unit)? = null
    /**
     * Latest fix from the map's my-location listener, used by the locate button to recentre
     * without waiting.
     */
    var lastLocation : Location? = null
    var map: GoogleMap? = null
    private val provider = HealthProvider.getInstance()
    private val zoomLevel = 16f
    internal val timerDelegate = TimerDelegate()
    val sportDelegate = SportDelegate()
    /**
     * Colour int passed to PolylineOptions.color for every route segment drawn.
     */
    val trackLine = -12484228
    var activityDetail: ActivityDetail? = null
    val views = SportTraceView()
    private val tag = "FitNavigationActivity"
    val start = System.currentTimeMillis()
    /**
     * Flattened route: all cached server segments followed by the live points, rebuilt on each
     * showHistoryPath call and used for camera framing.
     */
    private val historyRoutes = mutableListOf<LatLng>()
    /**
     * Guards goSummary so the summary opens once even when several status paths report the end.
     */
    var isFinished = false
    /**
     * Cleared after a snapshot times out, so later uploadMapScreenshot calls skip capturing.
     */
    var snapShot = true

    val fullScreenPageId = "BNOTM Movement Tracking-Fullscreen"
    val pausePageId = "BNOTM Movement Tracking - Pause"
    /**
     * Full-screen mode is inferred from the collapse button being visible.
     */
    fun isFullScreen() = views.toMin.visibility == View.VISIBLE
    private fun hasLocationPermission() = PermissionUtils.isGranted(
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION
    )

    var id: String? = null
    /**
     * Background permission is only checked on Android 10+ and only when foreground location is
     * granted; otherwise it is reported as false.
     */
    private fun logLocationPermission() {
        val locationPermission = PermissionUtils.isGranted(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        )
        val locationBackgroundPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && locationPermission) {
            PermissionUtils.isGranted(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            false
        }
        HealthProvider.getInstance().logReport(
            mapOf(
                "FitNavigationActivity" to "onCreate",
                "locationPermission" to locationPermission,
                "locationBackgroundPermission" to locationBackgroundPermission,
                "sdk_int" to Build.VERSION.SDK_INT
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mPageLogManager.setPageId("BNOTM Movement Tracking")
        mPageLogManager.setPageRoute("MyHealth")
        mPageLogManager.setLastRoute("")
        // The page parameters carry the same id extra that initData later stores in id.
        mPageLogManager.pageParams = mapOf(ID to intent.getStringExtra(ID))
        logLocationPermission()
    }

    override fun initData() {
        super.initData()
        val displayMetrics = resources.displayMetrics
        // Scales fonts to a 375 dp design width; for example, 1080 px at density 3 gives 360 / 375
        // = 0.96.
        val scaleX: Double = displayMetrics.widthPixels / displayMetrics.density / 375.0
        resources.configuration.fontScale = scaleX.toFloat()
        resources.updateConfiguration(resources.configuration, displayMetrics)
        id = intent.getStringExtra(ID)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
    }

    /**
     * Asks whether to end the session or leave. The sure button ends it through stopClick. If the
     * pause button is visible (the session is running), stopClick runs only after a forced upload
     * succeeds; otherwise it runs at once. The cancel button pushes pending data and closes
     * without ending the session.
     */
    override fun onBackPressed() {
        uploadClickEvent("Button-Back", mapOf("id" to id))
        LogReportUtils.getInstance().addClickLog(
            "MyHealth", "Button-Back", if (isFullScreen()) fullScreenPageId else pageId, "", emptyMap<String, Any>(), mapOf(
                "id" to id
            )
        )
        val title = activityDetail?.name ?: ""
        TrackLeaveDialog(this, title).apply {
            sureClickListener = View.OnClickListener {
                uploadClickEvent("button-stay", hashMapOf<String, Any>())
                if (views.pause.visibility == View.VISIBLE) {
                    // Clearing first removes this activity too, leaving the one-shot listener
                    // below as the only receiver of the forced upload's result.
                    RunningSportManager.getInstance().clearListener() //防止丢掉了
                    RunningSportManager.getInstance().addListener(object : IRunSportListener {
                        override fun reportData(
                            status: Boolean,
                            response: ActivityDataReponse?
                        ) {
                            // One-shot listener: it removes itself on the first result, and a
                            // failed upload leaves the page open with nothing ended.
                            RunningSportManager.getInstance().removeListener(this)
                            if (status) {
                                stopClick()
                            }
                        }
                    })
                    RunningSportManager.getInstance().forceUpload()
                } else {
                    stopClick()
                }
            }
            cancelClickListener = View.OnClickListener {
                uploadClickEvent("button-leave", hashMapOf<String, Any>())
                //进首页
                RunningSportManager.getInstance().apply {
                    // The listeners are cleared before the upload, so its result reaches no
                    // listener once the page closes.
                    clearListener()
                    forceUpload()
                }
                goBNOTMHomePage()
            }
            // The dialog cannot be dismissed without choosing one of the two buttons.
            setCancelable(false)
            LogReportUtils.getInstance().addSkimLog(pageId, "", "BNOTM activity tracking",
                "popup-leave", "", emptyMap<String, Any>(), mapOf(
                    "id" to id
                )
            )
            show()
        }
    }

    override fun initView() {
        super.initView()
        views.initView(this)
        findViewById<View>(R.id.back)?.setOnClickListener { onBackPressed() }
        // One-shot pre-draw hook that makes the map container square (height set to the screen
        // width) before the first frame. Returning false cancels that frame so it is redrawn at
        // the new size.
        window.decorView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                views.mapContainer.layoutParams = views.mapContainer.layoutParams.apply {
                    height = ScreenUtils.getScreenWidth()
                }
                views.mapContainer.visibility = View.VISIBLE
                views.mapContainer.requestLayout()
                window.decorView.viewTreeObserver.removeOnPreDrawListener(this)
                return false
            }
        })
    }

    override fun setListener() {
        super.setListener()
        // Registered before the detail request so manager results arriving during setup are not
        // missed.
        RunningSportManager.getInstance().addListener(this)
        views.toMax.setOnClickListener {
            LogReportUtils.getInstance().addClickLog("MyHealth", "Button-Fullscreen", pageId, "", emptyMap<String, Any>(), mapOf(
                "id" to id
            ))
            views.changeToFullScreen()
            LogReportUtils.getInstance().addSkimLog("MyHealth", "", fullScreenPageId, "", "", emptyMap<String, Any>(), mapOf(
                "id" to id
            ))
        }
        views.toMin.setOnClickListener {
            LogReportUtils.getInstance().addClickLog("MyHealth", "Button-Close", fullScreenPageId, "", emptyMap<String, Any>(), mapOf(
                "id" to id
            ))
            views.changeToMix()
        }
        views.pause.setOnClickListener {
            LogReportUtils.getInstance().addClickLog("MyHealth", "Button-Pause", if (isFullScreen()) fullScreenPageId else pageId, "", emptyMap<String, Any>(), mapOf(
                "id" to id
            ))
            pauseClick()
            LogReportUtils.getInstance().addSkimLog("MyHealth", "", pausePageId, "", "", emptyMap<String, Any>(), mapOf(
                "id" to id
            ))
        }
        views.resume.setOnClickListener {
            LogReportUtils.getInstance().addClickLog("MyHealth", "Button-Resume", pausePageId, "", emptyMap<String, Any>(), mapOf(
                "id" to id
            ))
            resumeClick()
        }
        views.end.setOnClickListener {
            LogReportUtils.getInstance().addClickLog("MyHealth", "Button-End", pausePageId, "", emptyMap<String, Any>(), mapOf(
                "id" to id
            ))
            stopClick()
        }
        views.userLocation.setOnClickListener {
            userLocationClick()
        }
        // The loading state stays on until refreshActivityDetail's callback runs.
        startLoading()
        refreshActivityDetail()
    }

    private fun refreshActivityDetail() {
        // A missing id is sent as an empty string. Any status other than the four handled here,
        // including a null detail, marks the sport End, unregisters and closes.
        provider.getActivityDetail(id ?: "") {
            stopLoading()
            if (it?.status == ActivityTrackStatus.end || it?.status == ActivityTrackStatus.complete) {
                goSummary()
            } else if (it?.status == ActivityTrackStatus.pause || it?.status == ActivityTrackStatus.ongoing) {
                updateByDetail(it)
            } else {
                RunningSportManager.getInstance().update(SportStatus.End)
                RunningSportManager.getInstance().removeListener(this)
                this.finish()
            }
        }
    }

    private fun updateByDetail(it: ActivityDetail) {
        // A paused session shows resume and end instead of pause and keeps the timer stopped.
        if (it.status == "pause") {
            views.pause.visibility = View.GONE
            views.resume.visibility = View.VISIBLE
            views.end.visibility = View.VISIBLE
        }
        // The manager gets the name and id before the path is rebuilt, so cached routes belong to
        // this session.
        RunningSportManager.getInstance().setActivityInfo(it.name ?: "", it.id ?: "")
        activityDetail = it
        // The map fragment is added further down, so map is still null here. This call only seeds
        // the path cache and historyRoutes; onMapReady repeats it to draw and frame.
        showHistoryPath(true)
        views.title.text = it.name ?: ""



        // The location block is hidden with no merchant. Within a merchant, each blank line is
        // hidden, and the whole block is hidden when both are blank.
        views.locationContainer.visibility = if (it.merchant == null) View.GONE else View.VISIBLE
        it.merchant?.let { merchant ->
            views.locationName.text = merchant.name ?: ""
            views.locationAddress.text = merchant.address ?: ""
            if (views.locationName.text.trim().isEmpty()) {
                views.locationName.visibility = View.GONE
            }
            if (views.locationAddress.text.trim().isEmpty()) {
                views.locationAddress.visibility = View.GONE
            }
            if (views.locationName.text.trim().isEmpty() && views.locationAddress.text.trim().isEmpty()) {
                views.locationContainer.visibility = View.GONE
            }
        }


        try { //startTime为空时会throw
            // If the assignment throws, the timer falls back to the current time as its start.
            timerDelegate.detail = it
        } catch (e: Exception) {
            e.printStackTrace()
            timerDelegate.setStartTime(System.currentTimeMillis())
        }
        // Only a non-paused session starts the timer and marks the manager Running, using the
        // server's last device upload time or now.
        if (it.status != "pause") {
            views.toMax.visibility = View.VISIBLE
            timerDelegate.startTimer()
            RunningSportManager.getInstance().run {
                update(SportStatus.Running, it.latestDeviceUploadTs ?: System.currentTimeMillis())
            }
        }
        val mapFragment = SupportMapFragment.newInstance()
        supportFragmentManager.beginTransaction().add(R.id.mapRealContainer, mapFragment).commit()
        // getMapAsync calls onMapReady on this activity once the map exists.
        mapFragment.getMapAsync(this)
        views.duration.text = timerDelegate.getDuration()
        views.durationContainer.visibility = View.VISIBLE
        // On each tick, active seconds = the server's activeTime + the local time records in
        // seconds. Whenever that total is a multiple of 20, the manager gets an Update. For
        // example, 100 + 20 = 120 triggers it, and 121 does not.
        timerDelegate.updateTimeText = { durationStr: String ->
            views.duration.text = durationStr
            val activeTime = timerDelegate.times.fold(0L) { acc, timeRecord ->
                acc + (timeRecord.getDuration() / 1000)
            }
            val realTime = (timerDelegate.detail?.activeTime ?: 0L) + activeTime
            if (realTime % 20L == 0L) {
                RunningSportManager.getInstance().update(SportStatus.Update)
            }
        }
        // Binds the server-chosen display fields, which sportDelegate.update() later refreshes.
        sportDelegate.bindField(activityDetail?.exerciseDisplayFields, this)
    }

    /**
     * Releases the timer, sport fields, map and pending handler messages before closing; onDestroy
     * repeats the same cleanup.
     */
    override fun finish() {
        timerDelegate.destroy()
        sportDelegate.destroy()
        map?.clear()
        handler.removeCallbacksAndMessages(null)
        map = null
        super.finish()
    }

    override fun onDestroy() {
        timerDelegate.destroy()
        handler.removeCallbacksAndMessages(null)
        sportDelegate.destroy()
        map?.clear()
        map = null //释放资源
        RunningSportManager.getInstance().removeListener(this)
        super.onDestroy()
    }
    private fun showHistoryPath(moveToShowFull: Boolean) {
        historyRoutes.clear()
        EvydLog.d2File(tag, "setHistoryPath---->")
        // Only when the manager holds no history are server routePoints cached. Each point is a
        // [lon, lat] pair, and any point without exactly two values is dropped.
        if (RunningSportManager.getInstance().historyPath.isEmpty()) { //cache
            activityDetail?.routePoints?.let { routes ->
                routes.map { it.filter { it.size == 2 }.map { LatLng(it[1], it[0]) } }.forEach { route -> //1 lat 0 lon
                    RunningSportManager.getInstance().cacheApiPath(route)
                }
            }

        }
        // Polylines are redrawn first, and historyRoutes is then rebuilt from the same manager
        // data for framing.
        updateCurrentPath()
        RunningSportManager.getInstance().historyPath.forEach {
            historyRoutes.addAll(it)
        }
        val pathPoint = RunningSportManager.getInstance().path
        val localPoints = pathPoint.map { LatLng(it.second.latitude, it.second.longitude) }
        historyRoutes.addAll(localPoints)
        if (moveToShowFull) {
            showFullPath(historyRoutes)
        }
    }

    /**
     * With an empty path the camera is not moved. With two or more points and a distance of at
     * least 1000 (the server's value, else the manager's), the camera fits the bounds in a
     * width-by-width square with 100 dp padding (300 px at density 3). Otherwise it centres on the
     * first point at zoom 16.
     */
    private fun showFullPath(path: MutableList<LatLng>) {
        //大于1公里才拉远
        if (path.isNotEmpty()) {
            val distance =
                activityDetail?.distance ?: (0.0 + RunningSportManager.getInstance().distance)
            if (path.size >= 2 && distance >= 1000) {
                val latLngBuilder = LatLngBounds.builder()
                path.forEach { latLngBuilder.include(it) }
                val latLngBounds = latLngBuilder.build()
                val width = resources.displayMetrics.widthPixels
                map?.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, width, width,
                    (100 * resources.displayMetrics.density).toInt()))
            } else {
                map?.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(path.first(),
                    zoomLevel)
                ))
            }
        }
    }

    ///****** common method
    override fun getPageId(): String {
        return "BNOTM Movement Tracking"
    }
    /**
     * Returns false when the page is leaving. Code 12003 ends the sport and closes; abort ends,
     * unregisters and closes; complete or end opens the summary. Pause and ongoing sync the
     * buttons and manager status, and other statuses change nothing. On every true path, a server
     * activeTime resyncs the timer.
     */
    private fun isNormalStatus(data: BaseBean<ActivityStatusResponse>?): Boolean {
        // The response code is checked before the status, so a 12003 closes the page whatever
        // status it carries.
        if (data?.code == 12003) {
            RunningSportManager.getInstance().update(SportStatus.End)
            goBNOTMHomePage()
            return false
        }
        val status = data?.data?.status
        when {
            status == ActivityTrackStatus.abort -> {
                //关闭本页面
                RunningSportManager.getInstance().update(SportStatus.End)
                RunningSportManager.getInstance().removeListener(this)
                this.finish()
                return false
            }
            status == ActivityTrackStatus.complete || status == ActivityTrackStatus.end -> {
                goSummary()
                return false
            }
            status == ActivityTrackStatus.pause -> {
                views.resume.visibility = View.VISIBLE
                views.end.visibility = View.VISIBLE
                views.pause.visibility = View.GONE
                RunningSportManager.getInstance().update(SportStatus.Pause)
            }
            status == ActivityTrackStatus.ongoing -> {
                views.resume.visibility = View.GONE
                views.end.visibility = View.GONE
                views.pause.visibility = View.VISIBLE
                RunningSportManager.getInstance().update(SportStatus.Running)
            }
            else -> {
            }
        }
        data?.data?.activeTime?.let {
            timerDelegate.updateActiveTimeByServer(it)
        }
        return true
    }
    /**
     * Sends the server pause. Only a normal reply whose status is pause shows resume and end,
     * stops the timer, marks Pause and reports true. Any other reply reports false and restores
     * the timer and Running state.
     */
    private fun pauseStatusReport(callback: ((Boolean) -> Unit)? = null) {
        provider.pauseActivity {
            stopLoading()
            if (isNormalStatus(it) && it?.data?.status == ActivityTrackStatus.pause) {
                views.resume.visibility = View.VISIBLE
                views.end.visibility = View.VISIBLE
                views.pause.visibility = View.GONE
                timerDelegate.stopTimer()
                RunningSportManager.getInstance().update(SportStatus.Pause)
                callback?.invoke(true)
            } else {
                callback?.invoke(false)
                timerDelegate.startTimer()
                RunningSportManager.getInstance().update(SportStatus.Running)
            }
        }
    }

    /**
     * Collapses full screen, hides the expand button and stops the timer. It then registers a
     * one-shot listener before marking the manager Pause, so the next manager result decides the
     * outcome. Success calls the server pause on the main thread; failure restores the timer and
     * Running state.
     */
    private fun pauseClick(callback: ((Boolean) -> Unit)? = null) {
        views.changeToMix()
        views.toMax.visibility = View.GONE
        startLoading()
        timerDelegate.stopTimer()
        RunningSportManager.getInstance().addListener(object : IRunSportListener {
            override fun reportData(status: Boolean, response: ActivityDataReponse?) {
                RunningSportManager.getInstance().removeListener(this)
                if (status) {
                    runOnUiThread { pauseStatusReport(callback) }
                } else {
                    timerDelegate.startTimer()
                    RunningSportManager.getInstance().update(SportStatus.Running)
                    stopLoading()
                    callback?.invoke(false)
                }
            }
        })
        RunningSportManager.getInstance().update(SportStatus.Pause)
    }

    private fun resumeClick() {
        // The expand button is shown before the request and stays visible even if the resume is
        // rejected.
        views.toMax.visibility = View.VISIBLE

        startLoading()
        provider.resumeActivity {
            stopLoading()
            // The buttons, timer and Running state change only when the reply confirms ongoing;
            // other replies apply only isNormalStatus's effects.
            if (isNormalStatus(it) && it?.data?.status == ActivityTrackStatus.ongoing) {
                views.resume.visibility = View.GONE
                views.end.visibility = View.GONE
                views.pause.visibility = View.VISIBLE
                timerDelegate.startTimer()
                RunningSportManager.getInstance().update(SportStatus.Running)
            }
        }
    }

    /**
     * Unregisters and closes this screen; it starts no other screen itself.
     */
    private fun goBNOTMHomePage() {
        RunningSportManager.getInstance().removeListener(this)
        finish()
    }

    /**
     * Opens the summary page for this id through the scheme handler, closes, then marks the sport
     * End; isFinished makes any later call a no-op.
     */
    private fun goSummary() {
        if (isFinished) return
        isFinished = true
        EVYDScheme.getInstance().process("${EvydEnvironment.getBaseUrl()}/bnotm/#/summary?id=$id", null)
        this.finish()
        RunningSportManager.getInstance().update(SportStatus.End)
    }

    /**
     * Returns true for every skip or failure, and only uploadBitmap can return false. A short
     * route (fewer than 2 points or under 1000) is recentred on the last location. The my-location
     * dot is hidden so it is not captured. Capture is skipped when the server already has a route
     * snapshot link.
     */
    private suspend fun uploadMapScreenshot(): Boolean  {
        if (map == null) return true
        if (!snapShot) return true
        val bitmap: Bitmap?
        try {
            val distance =
                activityDetail?.distance ?: (0.0 + RunningSportManager.getInstance().distance)
            // A route of 1 km or more keeps the full-route framing set before capture.
            if (historyRoutes.size < 2 || distance < 1000) {
                sportDelegate.getLastLocation()?.let { location ->
                    map?.moveCamera(CameraUpdateFactory.newLatLng(location))
                }
            }
            // Setting isMyLocationEnabled without location permission throws a SecurityException,
            // hence the check.
            if (hasLocationPermission()) {
                map!!.isMyLocationEnabled = false
            }
            if ((activityDetail?.routeSnapshotLink?.length ?: 0) > 0) {
                return true
            }
            bitmap = map!!.snapShot()
        } catch (e: Exception) {
            e.printStackTrace()
            return true
        }
        try {
            // A null bitmap means the 5-second timeout won, so later captures are disabled.
            if (bitmap == null)  {
                snapShot = false
                return true
            }
            EvydLog.d2File(tag, "Map Screenshot ---->bitmap = ${bitmap.hashCode()}")
            return provider.uploadBitmap(bitmap)
        } catch (e: Exception) {
            e.printStackTrace()
            return true
        }
    }

    /**
     * Runs only once map tiles have loaded. It reframes the whole route and waits 500 ms for the
     * camera to settle before capturing, and the upload result is ignored.
     */
    private suspend fun screenshot() {
        if (!mapLoaded){
            return
        }
        showHistoryPath(true)
        delay(500)
        uploadMapScreenshot()
    }

    ///////********** button manager
    private fun stopClick() {
        if (views.btnFullContainer.childCount > 0) {
            views.changeToMix()
        }

        startLoading()
        // Runs on the main thread so the suspend results can touch views directly.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val lastLocation = sportDelegate.getLastLocation()
                val bean = provider.finishActivityTrack(
                    lastLocation?.longitude,
                    lastLocation?.latitude,
                    false
                )
                if (bean?.code == 12002) {
                    //小于600秒
                    TrackLeaveLessDialog(this@FitNavigationActivity).apply {
                        msg = bean.msg
                        val dialogueid = "10min-popup"
                        LogReportUtils.getInstance().addSkimLog(pageId, "", dialogueid, "", "", emptyMap<String, Any>(), mapOf(
                            "id" to id,
                            "dialogueid" to dialogueid
                        ))
                        sureClickListener = View.OnClickListener {
                            uploadClickEvent("popup-endNow", mapOf(
                                "dialogueid" to dialogueid,
                                "id" to id
                            ))
                            CoroutineScope(Dispatchers.Main).launch {
                                try {
                                    val bean1 = provider.finishActivityTrack(
                                        lastLocation?.longitude,
                                        lastLocation?.latitude,
                                        true
                                    )
                                    stopLoading()
                                    // The forced reply goes straight to isNormalStatus; no map
                                    // snapshot is taken on this path.
                                    isNormalStatus(bean1)
                                } catch (e: Exception) {
                                    stopLoading()
                                }
                            }
                        }
                        cancelClickListener = View.OnClickListener {
                            uploadClickEvent("popup-Keep", mapOf(
                                "dialogueid" to dialogueid,
                                "id" to id
                            ))
                            stopLoading()
                            if (hasLocationPermission()) {
                                map!!.isMyLocationEnabled = true
                            }
                        }
                        setCancelable(false)
                        show()
                        findViewById<TextView>(R.id.dialog_msg)?.text = bean.msg ?: ""
                    }
                } else {
                    // The screenshot runs before isNormalStatus because that call may finish the
                    // activity and clear the map.
                    screenshot()
                    stopLoading()
                    isNormalStatus(bean)
                }
            } catch (e: Exception) {
                stopLoading()
            }
        }
    }

    ////***********map listeners
    private fun mapMoveTo(lat: Double, lon: Double) {
        // Auto-follow is skipped while the map container reports a touch, so it does not fight the
        // user's gestures.
        if (views.mapRealContainer.isTouch) {
            return
        }
        val update = CameraUpdateFactory.newCameraPosition(
            CameraPosition.fromLatLngZoom(
                LatLng(lat, lon),
                zoomLevel
            )
        )
        map?.moveCamera(update)
    }

    /**
     * With a known fix it recentres now; otherwise it only stores the move in userLocationRunning.
     */
    private fun userLocationClick() {
        lastLocation?.let {
            mapMoveTo(it.latitude, it.longitude)
        } ?: kotlin.run {
            userLocationRunning = {
                mapMoveTo(it.latitude, it.longitude)
            }
        }
    }

    /**
     * Stores the map, draws and frames the route, and hides the built-in locate button in favour
     * of the page's own. With permission it shows the dot and centres once on the fused provider's
     * last location. Every map fix updates lastLocation, follows the camera and is added to
     * RunningSportManager. Exceptions are logged, not rethrown.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        try {
            map = googleMap
            map?.setOnMapLoadedCallback {
                mapLoaded = true
            }
            showHistoryPath(true)
            map?.uiSettings?.isMyLocationButtonEnabled = false
            if (hasLocationPermission()) {
                map?.isMyLocationEnabled = true
            }
            map?.isIndoorEnabled = true
            map?.setOnMyLocationChangeListener {
                lastLocation = it
                mapMoveTo(it.latitude, it.longitude)
                EvydLog.d2File(tag, "map location ${it.toString()}")
                RunningSportManager.getInstance().addLocation(it)
            }
            if (hasLocationPermission()) {
                LocationServices.getFusedLocationProviderClient(this).lastLocation.addOnCompleteListener {
                    if (it.isSuccessful && it.result != null) {
                        mapMoveTo(it.result.latitude, it.result.longitude)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            EvydLog.d2File(tag, listOf("", e))
        }
    }

    private fun updateCurrentPath() {
        map?.let { map ->
            currentPolyline.toTypedArray().forEach {
                it.remove()
            }
            currentPolyline.clear()
            val listAll = mutableListOf<MutableList<LatLng>>()
            // Each cached segment with two or more points becomes first point + simplified points
            // + last point, so its endpoints always survive simplification. Shorter segments are
            // copied as they are.
            RunningSportManager.getInstance().historyPath.takeIf { it.isNotEmpty() }?.let {
                listAll.addAll(it.map { ll ->
                    val newList = mutableListOf<LatLng>()
                    if (ll.size < 2) {
                        newList.addAll(ll.map { LatLng(it.latitude, it.longitude) })
                    } else {
                        newList.add(LatLng(ll.first().latitude, ll.first().longitude))
                        val result = PathSimplification.getInstance().simplifyPath(ll.map { LatLng(it.latitude, it.longitude) })
                        newList.addAll(result)
                        newList.add(LatLng(ll.last().latitude, ll.last().longitude))
                    }
                    newList
                })
            }
            val pathPoint = RunningSportManager.getInstance().path
            val nowList = pathPoint.map { LatLng(it.second.latitude, it.second.longitude) }
            // Live points form a line only when there are more than one.
            if (pathPoint.size > 1) {
                val needDrawLive = pathPoint.last().first != renderTime
                val localLon = mutableListOf<LatLng>()
                localLon.add(nowList.first())
                val resultLive = PathSimplification.getInstance().simplifyPath(nowList)
                localLon.addAll(resultLive)
                localLon.add(nowList.last())
                listAll.add(localLon)
                if (!needDrawLive) return
            }

            listAll.forEach { list ->
                val otTileOverlayOptions = PolylineOptions().apply {
                    zIndex(100f)
                    color(trackLine)
                    addAll(list)
                }
                // Each list becomes one polyline at zIndex 100, tracked in currentPolyline so the
                // next redraw can remove it.
                currentPolyline.add(map.addPolyline(otTileOverlayOptions!!) )
            }
        }
    }
    /**
     * Polylines currently on the map; updateCurrentPath replaces them all on each call.
     */
    private val currentPolyline = arrayListOf<Polyline>()
    /**
     * A successful upload always redraws the path, and with no response it just refreshes the
     * fields. End or complete opens the summary. Pause or ongoing copies calories and distance
     * only on success, keeping the old values when the reply has none. Any other status closes the
     * page. A failed upload with no response does nothing.
     */
    override fun reportData(status: Boolean, response: ActivityDataReponse?) {
        try {
            if (status) { //上传数据ok了 绘制

                updateCurrentPath()
                if (response == null) {
                    sportDelegate.update()
                    return
                }
            }
            if (response == null) return
            when {
                response.status == ActivityTrackStatus.end || response.status == ActivityTrackStatus.complete -> {
                    goSummary()
                }
                response.status == ActivityTrackStatus.pause || response.status == ActivityTrackStatus.ongoing -> {
                    if (status) {
                        // The null check keeps the previous value when the reply omits calories;
                        // distance below works the same way.
                        activityDetail?.calories = response.calories?.toDouble() ?: activityDetail?.calories
                        activityDetail?.distance = response.distance?.toDouble() ?: activityDetail?.distance
                        sportDelegate.update()
                    }
                }
                else -> finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            EvydLog.d2File(tag, listOf("", e))
        }
    }

    override fun initImmersionBar() {
        ImmersionBar.with(this).statusBarDarkFont(true).navigationBarColor(R.color.white).statusBarColor(
            R.color.cFFFCFDFF).fitsSystemWindows(true).init()
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_sport_fit
    }

    override fun isTitleBarEnable(): Boolean {
        return false
    }

    /**
     * Main-looper handler exposed through getHandler; finish and onDestroy drop its pending
     * messages.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    fun getHandler(): Handler {
        return handler
    }

}
