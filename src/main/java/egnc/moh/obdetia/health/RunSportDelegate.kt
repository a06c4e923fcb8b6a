/*
 * Tracks one workout. update() runs a status state machine that starts and stops location updates
 * and a periodic report timer, while addLocation() builds the GPS path, distance and speed as
 * fixes arrive. Each report covers the time since the last accepted upload and sends the newest
 * fix and the distance gathered since the previous report. It can also carry steps, calories and
 * heart rate read from health data, and it comes from the timer, a pause or forceUpload().
 * trackRepost() reads the server reply and then moves the report window, puts unsent distance
 * back, retries or ends the session. Calories are recomputed from Health Connect over the same
 * window, and listeners hear of each change on the main thread.
 */
package egnc.moh.obdetia.health

import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.welvolor.log.EvydLog
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import egnc.moh.base.account.AccountManager
import egnc.moh.base.config.Constants
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.base.web.bean.HealthConnectDataBean
import egnc.moh.base.web.manager.health.HCLimitErrorListener
import egnc.moh.base.web.manager.health.HealthCommonManager
import egnc.moh.base.web.manager.health.HealthConnectManager
import egnc.moh.base.web.manager.health.ServiceUtil
import egnc.moh.obdetia.health.model.ActivityDataReponse
import egnc.moh.obdetia.health.model.ActivityTrackStatus
import egnc.moh.obdetia.health.net.HealthProvider
import egnc.moh.obdetia.scheme.androidTrackGPSAccuracy
import egnc.moh.obdetia.scheme.trackReportInterval
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

class RunSportDelegate : IRunSportDelegate {
    private val tag = "RunSportDelegate"
    /**
     * Starts at None and changes only through update(), which rejects a repeat of the current
     * status.
     */
    private var _status = SportStatus.None
    private var _calories = 0.0
    private var _distance = 0.0
    private var _speed = 0.0
    /**
     * Fixes accepted in the current segment, each stamped with the wall-clock time it was added;
     * moved into _historyPath on pause and discarded on end.
     */
    private var _path = arrayListOf<Pair<Long, Location>>()
    /**
     * Finished segments as plain coordinates, one list per pause plus any list passed to
     * cacheApiPath; cleared on end or by clearLocation().
     */
    private var _historyPath = arrayListOf<List<LatLng>>()
    /**
     * Start of the next report window in epoch millis; 0 means nothing reported yet, and
     * reportDataByPeriod then uses _startTime instead.
     */
    private var _lastReportTime = 0L
    private var _startTime = 0L
    /**
     * Non-null only while Running or Update; the posted report checks it, so a tick that races a
     * pause or end does nothing.
     */
    private var _timer: Timer? = null
    private var _listeners = arrayListOf<IRunSportListener>()


    private var locationCenter = SportLocationCenter()

    override fun setActivityInfo(name: String, id: String) {
        locationCenter.setActivityInfo(name, id)
    }

    override val historyPath: ArrayList<List<LatLng>>
        get() = _historyPath

    override fun cacheApiPath(path: List<LatLng>) {
        _historyPath.add(path)
    }

    /**
     * A repeated status, or an Update that arrives while paused or ended, is dropped, so a step
     * refresh cannot revive a stopped session. Update only refreshes calories and keeps the timer.
     * Running starts location, records startTime and replaces any old timer.
     */
    override fun update(status: SportStatus, startTime: Long) {
        EvydLog.d2File(tag, "update-----" + status + "  oldStatus = " + _status)
        //防止被重复设置状态
        if (status == _status){
            return
        }
        //暂停状态下不再反馈步数刷新
        if (_status == SportStatus.Pause && status == SportStatus.Update) {
            return
        }
        //运动结束时，不再反馈步数刷新
        if (_status == SportStatus.End && status == SportStatus.Update) {
            return
        }
        _status = status
        if (_status == SportStatus.Update) {
            updateCalories()
            return
        }
        // Pause and End both stop location and cancel the timer first, so no tick can post a
        // report into the changes below.
        if (_status == SportStatus.Pause || _status == SportStatus.End) {
            locationCenter.stopLocation()
            _timer?.cancel()
            _timer = null
            if (_status == SportStatus.Pause) {
                // The report runs before the segment moves to history because it reads _path, so
                // its newest fix is still sent.
                reportDataByPeriod()
                if (_path.isNotEmpty()) {
                    _historyPath.add(_path.map {
                        LatLng(it.second.latitude, it.second.longitude)
                    })
                    _path.clear()
                }
            }else{
                // End clears the route and counters without a final upload; setting
                // _lastReportTime to 0 makes the next session's first report start at its own
                // startTime.
                _historyPath.clear()
                _path.clear()
                _distance = 0.0
                _calories = 0.0
                _speed = 0.0
                _startTime = 0
                _lastReportTime = 0
            }
            return
        }
        if (_status == SportStatus.Running) {
            locationCenter.startLocation()
            _startTime = startTime
            _timer?.cancel()
            _timer = Timer()
            // First report fires one interval after start, then every trackReportInterval seconds;
            // the report itself runs on the main thread, where fixes arrive, unless a pause or end
            // has cancelled the timer by then.
            _timer?.schedule(object : TimerTask() {
                override fun run() {
                    EvydLog.d2File(tag, "----> report data in activity running")
                    handler.post { if (_timer != null) reportDataByPeriod() }
                }
            }, TimeUnit.SECONDS.toMillis(trackReportInterval.toLong()), TimeUnit.SECONDS.toMillis(trackReportInterval.toLong()))
        }
    }

    /**
     * Reports the window from _lastReportTime to now. For example, a window start of 1,000,000 and
     * a now of 1,090,500 give activeTime 90, because toSeconds truncates. The method does not
     * clear _path, so a later report with no new fixes sends the same newest point again.
     */
    fun reportDataByPeriod() {
        if (_lastReportTime <= 0) {
            _lastReportTime = _startTime
        }
        var params:MutableMap<String,Any> = mutableMapOf()
        val now = System.currentTimeMillis()

        params["startTs"] = _lastReportTime
        params["endTs"] = now
        params["activeTime"] = TimeUnit.MILLISECONDS.toSeconds(now - _lastReportTime)
        // Each fix maps to longitude, latitude and timestamp, but when any fix exists the list is
        // replaced by the newest one only, so a report carries at most one point and an empty
        // array when there are none.
        var locationArray = _path.map {
            arrayOf(it.second.longitude,it.second.latitude,it.first)
        }
        if (_path.isNotEmpty()){
            locationArray = listOf(arrayOf(_path.last().second.longitude,_path.last().second.latitude,_path.last().first))
        }
        params["locationList"] = locationArray.toTypedArray()

        // The distance is handed to this report and zeroed at once, so fixes arriving during the
        // upload start a fresh count; trackRepost adds it back if the server does not accept it.
        var distance = _distance
        _distance = 0.0

        params["distance"] = distance

        // fallback upload if reading the sample data takes longer than 5 seconds
        val uploaded = AtomicBoolean(false)
        // The snapshot is taken before health values are added, so a fallback upload after 5
        // seconds carries location and distance but no steps, calories or heart rate.
        val fallbackParams = params.toMap()
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // The fallback and the normal path share this flag, and only the first to
                        // set it uploads.
                        if (uploaded.compareAndSet(false, true)) {
                            trackRepost(fallbackParams, distance)
                        }
                    } catch (e: Exception) {
                        EvydLog.w2File(tag, listOf("", e))
                    }
                }
            }
        }, TimeUnit.SECONDS.toMillis(5))
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Health values are read only when GMS and the health permission are present;
                // otherwise, or if the read throws, the upload still goes ahead without them.
                if (ServiceUtil.isGMSAvailable()
                        && ServiceUtil.hasHealthPermission()
                ) {

                    val reportData = HealthDataUtil.getInstance()
                        .readSampleData(_lastReportTime, now, HealthSource.sportTrack)
                    reportData?.let {
                        it.steps?.let { steps -> params["steps"] = steps }
                        it.calories?.let { calories -> params["calories"] = calories }
                        it.heartRate?.let { heartRate -> params["heartRate"] = heartRate }
                    }
                }
            } catch (error: Exception) {
                EvydLog.w2File(tag, listOf("", error))
            }
            // If the fallback has already claimed the flag, the compareAndSet below fails and this
            // report is not sent a second time.
            timer.cancel()
            if (uploaded.compareAndSet(false, true)) {
                trackRepost(params, distance)
            }
        }
    }

    override fun forceUpload(){
        reportDataByPeriod()
    }

    /**
     * Counts consecutive uploads the server answered with code 0 but no success; only a successful
     * upload resets it.
     */
    var foceUpdate = 0
    /**
     * Runs on an IO coroutine and handles the reply in order: session expiry, a server-side end of
     * the activity, a rejected upload, and then success or failure.
     */
    suspend fun trackRepost(params: Map<String,Any>, distance: Double) {

        var result = HealthProvider.getInstance().uploadByActivity(params)
        // A 401 ends the session locally and logs the user out; nothing else in the reply is
        // handled.
        if (result?.code ==401){
            update(SportStatus.End)
            AccountManager.getInstance().logout()
            return
        }
        // A server status of end, complete or abort ends the session locally and gives the reply
        // to listeners as not reported.
        var sts = arrayOf(ActivityTrackStatus.end,ActivityTrackStatus.complete, ActivityTrackStatus.abort)
        if (sts.indexOf(result?.data?.status?:"")>=0){
            update(SportStatus.End)
            notifyAll(false,result?.data)
            return
        }
        // With code 0 but no success, this report's distance goes back into _distance so the next
        // report sends it again; 120 m put back plus 30 m gathered meanwhile gives 150 m next
        // time.
        if (result?.code == 0) {
            if (result.data?.success != true) {
                _distance += distance
            }
            if (result.code == 0) {
                if (result.data?.success != true) {
                    // A missing timestamp falls back to 0, which passes this check, so the window
                    // start then moves to this report's endTs.
                    if ((result.data?.latestDeviceUploadTs ?: 0L) >= 0) {
                        _lastReportTime = result.data?.latestDeviceUploadTs?: params["endTs"] as Long
                        // The report is sent again at once while fewer than four retries have run.
                        // Trace: failures seen with the counter at 0, 1, 2 and 3 each retry, and
                        // the next failure, at 4, tells listeners false.
                        if (foceUpdate<4){
                            reportDataByPeriod()
                        }else{
                            notifyAll(false, result.data)
                        }
                        foceUpdate++
                        return
                    }
                }
            }

            if (result.data?.success == true) {
                foceUpdate=0
            }
            //更新上报时间， 避免重复统计
            _calories = 0.0

            _lastReportTime = result.data?.latestDeviceUploadTs?: params["endTs"] as Long
            notifyAll(true, result.data)
        } else {
            // A non-zero code or a missing reply leaves the window start unchanged, so the next
            // report covers this interval again; listeners get false with no data.
            notifyAll(false, null)
        }

    }


    /**
     * Handler on the main looper; timer ticks and every listener callback are posted through it.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * Posts to the main thread and loops over a copy of the list, so a listener may add or remove
     * listeners from inside its callback.
     */
    private fun notifyAll(status: Boolean, data: ActivityDataReponse?) {
        handler.post {
            _listeners.toTypedArray().toList().forEach {
                it.reportData(status, data)
            }
        }
    }


    override fun addListener(listener: IRunSportListener) {
        // A listener that is already registered is ignored, so each one hears an event once.
        if (_listeners.contains(listener)) {
            return
        }
        _listeners.add(listener)
    }

    override fun removeListener(listener: IRunSportListener) {
        _listeners.remove(listener)
    }

    override fun clearListener() {
        _listeners.clear()
    }


    override val status: SportStatus
        get() = _status

    override val calories: Double
        get() = _calories

    override val distance: Double
        get() = _distance

    override val speed: Double
        get() = _speed

    /**
     * Returns a copy, so callers cannot change the live path.
     */
    override val path: List<Pair<Long, Location>>
        get() = _path.toList()

    /**
     * Clears the route only; distance, speed, calories and status stay as they are.
     */
    override fun clearLocation() {
        _historyPath.clear()
        _path.clear()
    }

    /**
     * Time of the last new fix or calorie refresh; it limits refreshes triggered by repeated
     * identical fixes to one per 10 seconds.
     */
    var lastUpdate = 0L;
    /**
     * Logs every fix, then accepts it only while Running or Update. An accepted fix that passes
     * the accuracy filter adds to distance and speed and is appended to _path, which notifies
     * listeners and refreshes calories.
     */
    override fun addLocation(location: Location) {
        try {
            val buffer = StringBuffer()
            buffer.append("latitude:").append(location.latitude).append(",")
            buffer.append("longitude:").append(location.longitude).append(",")
            buffer.append("hasAccuracy:").append(location.hasAccuracy()).append(",")
            buffer.append("accuracy:").append(location.accuracy).append(",")
            buffer.append("speed:").append(location.speed).append(",")

            if (Build.VERSION.SDK_INT >= 26) {
                buffer.append("hasVerticalAccuracy:").append(location.hasVerticalAccuracy())
                    .append(",")
                buffer.append(
                    "verticalAccuracyMeters:"
                ).append(location.verticalAccuracyMeters).append(".")
            }
            EvydLog.d2File(tag, " status = " + status + " location = " + buffer)

            if (status != SportStatus.Running && status != SportStatus.Update) {
                return
            }
            // When the limit is positive, a fix with no accuracy or a larger radius is dropped;
            // with a limit of 20, a fix of 35 m accuracy is ignored.
            if (androidTrackGPSAccuracy > 0 && (!location.hasAccuracy() || location.accuracy > androidTrackGPSAccuracy)) {
                return
            }
            EvydLog.d2File(
                tag, " latitude = "
                        + location.latitude + "  longitude = " + location.longitude + " path.size = " + _path.size
            )

            // A fix at the same coordinates as the last one is not stored and adds no distance; it
            // only refreshes calories if 10 seconds have passed since lastUpdate.
            if (_path.isNotEmpty()) {
                val last = _path.last()
                if (last.second.latitude == location.latitude && last.second.longitude == location.longitude) {
                    if (System.currentTimeMillis() - lastUpdate >= 10 * 1000L) {
                        updateCalories()
                    }
                    return
                }
                // distanceTo gives meters, so _distance is in meters.
                _distance += location.distanceTo(last.second)
                EvydLog.d2File(tag, " _distance = " + _distance)
            }
            lastUpdate = System.currentTimeMillis()
            // Location speed is in m/s and is stored as km/h, e.g. 2.5 m/s becomes 9.0; a speed of
            // 0 leaves the previous value in place.
            if (location.speed > 0) {
                _speed = location.speed * 3.6
                if (_speed.isNaN()) {
                    _speed = 0.0
                }
            }
        } catch (e: Exception) {
            EvydLog.w2File(tag, e)
        }

        // The append sits outside the try, so a fix is still stored if logging or the distance
        // step throws, while the early returns above skip it.
        _path.add(Pair(System.currentTimeMillis(), location))
        notifyAll(true, null)
        updateCalories()
    }


    /**
     * Needs API 28 or later and stamps lastUpdate at once, before the IO work starts. It reads
     * Health Connect totals from the current window start to now, logs diagnostics, and stores the
     * calories.
     */
    private fun updateCalories() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        lastUpdate = System.currentTimeMillis()
        CoroutineScope(Dispatchers.IO).launch {
            if (!ServiceUtil.isGMSAvailable()) {
                return@launch
            }
            if (!ServiceUtil.hasHealthPermission()) {
                return@launch
            }

            // No start time means the session was never Running, so there is no window to measure.
            if (_startTime <= 0) {
                return@launch
            }
            if (_status != SportStatus.Running && _status != SportStatus.Update) {
                return@launch
            }
            //如果更新了数据，需要使用上次更新时候的时间
            val startDate = max(_startTime, _lastReportTime)
            val app = EvydEnvironment.getApp()

            // The listener only sends diagnostics. When merged tracking is on, the separate
            // request-count, total and negative reports are skipped and allMidDataCallback sends
            // one combined report instead; limitCallback always reports.
            val bean = HealthConnectManager.getInstance(app).computeAllHealthWithoutInput(startDate,System.currentTimeMillis(),object: HCLimitErrorListener{
                override fun requestTimes(time: Long) {
                    if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) {
                        return
                    }

                    HealthProvider.getInstance().myLogReport(
                        mapOf(
                            Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "updateCalories",
                            Constants.KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                            Constants.KEY_HEALTH_CONNECT_REQUEST_TIMES to ("请求次数=>" + time)
                        )
                    )
                }

                override fun totalDataCallback(totalList: List<HealthConnectDataBean>) {
                    if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) {
                        return
                    }

                    try {
                        val s = Gson().toJson(totalList, object : TypeToken<List<HealthConnectDataBean>>() {}.type)
                        HealthProvider.getInstance().myLogReport(
                            mapOf(
                                Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "updateCalories",
                                Constants.KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                                Constants.KEY_HEALTH_CONNECT_TOTAL_RESULT to s
                            )
                        )
                    } catch (e: Exception) {
                        HealthProvider.getInstance().myLogReport(
                            mapOf(
                                Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "updateCalories",
                                Constants.KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                                Constants.KEY_HEALTH_CONNECT_TOTAL_RESULT to ("error=>" + e.message)
                            )
                        )
                    }
                }

                override fun negativeDateCallback(negativeList: List<HealthConnectDataBean>) {
                    if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) {
                        return
                    }

                    try {
                        val s = Gson().toJson(negativeList, object : TypeToken<List<HealthConnectDataBean>>() {}.type)
                        HealthProvider.getInstance().myLogReport(
                            mapOf(
                                Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "updateCalories",
                                Constants.KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                                Constants.KEY_HEALTH_CONNECT_NEGATIVE_RESULT to s
                            )
                        )
                    } catch (e: Exception) {
                        HealthProvider.getInstance().myLogReport(
                            mapOf(
                                Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "updateCalories",
                                Constants.KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                                Constants.KEY_HEALTH_CONNECT_NEGATIVE_RESULT to ("error=>" + e.message)
                            )
                        )
                    }
                }

                override fun limitCallback(errorMsg: String) {
                    HealthProvider.getInstance().myLogReport(
                        mapOf(
                            Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "updateCalories",
                            Constants.KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                            Constants.KEY_HEALTH_CONNECT_INFO_RESULT to ("error=>" + errorMsg)

                        )
                    )
                }

                override fun allMidDataCallback(
                    totalList: List<HealthConnectDataBean>,
                    negativeList: List<HealthConnectDataBean>,
                    time: Long
                ) {
                    if (HealthCommonManager.isMergeHCEventTrackingWhenRead()) {
                        HealthCommonManager.hcAllMidDataLogReport(
                            "updateCalories",
                            "computeAllHealthWithoutInput",
                            totalList,
                            negativeList,
                            time
                        )
                    }
                }

            })

            // The result is logged even when null, before the null check below.
            try {
                val s = Gson().toJson(bean, object : TypeToken<HealthConnectDataBean>() {}.type)
                HealthProvider.getInstance().myLogReport(
                    mapOf(
                        Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "updateCalories",
                        Constants.KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                        Constants.KEY_HEALTH_CONNECT_INFO_RESULT to s
                    )
                )
            } catch (e: Exception) {
                HealthProvider.getInstance().myLogReport(
                    mapOf(
                        Constants.KEY_CALL_HEALTH_CONNECT_METHOD to "updateCalories",
                        Constants.KEY_HEALTH_CONNECT_METHOD to "computeAllHealthWithoutInput",
                        Constants.KEY_HEALTH_CONNECT_INFO_RESULT to ("error=>" + e.message)
                    )
                )
            }

            if (bean == null) {
                return@launch
            }

            try {
                // The amount is multiplied by 1000 before it is stored, so an amount of 2 becomes
                // 2000; listeners are notified even when it is zero.
                val calories = bean.caloriesAmount * 1000
                _calories = calories.toDouble()
                EvydLog.d2File(tag, " _calories = " + calories)
                notifyAll(true, null)
                // A result that is not positive is also sent to logReport together with the bean's
                // text for diagnosis.
                if (calories <= 0) {
                    HealthProvider.getInstance().logReport(
                        mapOf(
                            "name" to "updateCalories",
                            "_calories" to calories.toString(),
                            "status" to bean.toString()
                        )
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                HealthProvider.getInstance().logReport(
                    mapOf(
                        "exception" to ExceptionUtils.convert(e)
                    )
                )
                EvydLog.w2File(tag, e)
            }

        }
    }

}
