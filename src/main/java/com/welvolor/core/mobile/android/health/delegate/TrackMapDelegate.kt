/*
 * Draws a user's tracked route on a Google Map and captures the map as a bitmap. When the map is
 * ready, the delegate stores it, draws the history and the live route, and places the camera at
 * the device location or a fallback. Each onDataChanged call stores the reported distance and
 * redraws every polyline from TrackUploadManager's history and locations. getScreenShot shows the
 * full route without the location dot, waits briefly, then takes a snapshot that has a timeout.
 */
package com.welvolor.core.mobile.android.health.delegate

import android.Manifest
import android.graphics.Bitmap
import com.blankj.utilcode.util.PermissionUtils
import com.welvolor.core.mobile.android.health.activity.TrackActivity
import com.welvolor.core.mobile.android.health.config.HealthConfig
import com.welvolor.core.mobile.android.health.model.ActivityDataReponse
import com.welvolor.core.mobile.android.health.track.OnDataChangedListener
import com.welvolor.core.mobile.android.health.track.TrackUploadManager
import com.welvolor.core.mobile.android.health.util.PathSimplification
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.gson.Gson
import egnc.moh.base.utils.ExceptionUtils
import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TrackMapDelegate(val activity: TrackActivity) : OnMapReadyCallback,
    OnDataChangedListener {

    /**
     * Null until onMapReady runs, and every drawing or camera call here does nothing while it is
     * null.
     */
    var map: GoogleMap? = null

    val tag = "TrackMapDelegate"

    private val zoomLevel = 16f

    private val trackLine = -0xD6A3A8

    /**
     * Holds the polylines from the last redraw so the next redraw can remove them before adding
     * new ones.
     */
    private val currentPolyline = arrayListOf<Polyline>()

    /**
     * Flat list of route points, from history segments followed by live segments, used to fit the
     * camera around the whole route.
     */
    private val historyRoutes = mutableListOf<LatLng>()

    /**
     * Camera target used when there is no last location and no history point.
     */
    private val initPosition = LatLng(4.91806895712079, 114.82803349286719)

    private var renderTime = 0L

    private val screenshotDir =
        "screenshot_track_report"

    /**
     * Distance from the most recent onDataChanged call; showFullPath adds it to the stored detail
     * distance.
     */
    var distance = 0.0

    override fun onMapReady(map: GoogleMap) {
        this.map = map

        // Runs right after the map field is set, because updateCurrentPath draws only when the map
        // is non-null.
        showHistoryPath()

        map.uiSettings.isMyLocationButtonEnabled = false

        map.setOnMapLoadedCallback {
        }

        map.isIndoorEnabled = true

        // Turning on the my-location layer without a location permission throws a
        // SecurityException, so the layer and the last-location lookup are used only when a
        // permission is granted.
        if (hasLocationPermission()) {

            map.isMyLocationEnabled = true
            LocationServices.getFusedLocationProviderClient(activity)
                .lastLocation.addOnCompleteListener {

                    if (it.isSuccessful && it.result != null) {

                        mapMoveTo(it.result!!.latitude, it.result!!.longitude)

                    } else {
                        moveLocationByHistory()
                    }

                }

        } else {
            moveLocationByHistory()
        }

        // On every location fix the camera recenters on the fix, and the fix is also passed to the
        // track location center.
        map.setOnMyLocationChangeListener {
            mapMoveTo(it.latitude, it.longitude)
            TrackUploadManager.instance.trackLocationCenter.updateLocation(it, "Google Map")
        }
    }

    /**
     * Chooses the camera target in this order: the manager's last location, then the last history
     * point, then initPosition.
     */
    private fun moveLocationByHistory() {

        TrackUploadManager.instance.getHistory().forEach {
            historyRoutes.addAll(it)
        }

        val lastLocation = TrackUploadManager.instance.lastLocation
        if (historyRoutes.isEmpty() && lastLocation == null) {
            mapMoveTo(initPosition.latitude, initPosition.longitude)
        } else if (lastLocation != null) {
            mapMoveTo(lastLocation.latitude, lastLocation.longitude)
        } else {
            val position = historyRoutes.last()
            mapMoveTo(position.latitude, position.longitude)
        }
    }

    private fun mapMoveTo(lat: Double, lon: Double) {
        val cameraUpdate =
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.fromLatLngZoom(
                    LatLng(
                        lat,
                        lon
                    ),
                    zoomLevel
                )
            )
        map?.moveCamera(cameraUpdate)
    }

    /**
     * Rebuilds every track polyline. History segments are drawn as they are, and each live segment
     * is turned into LatLng points first. When moveToShowFull is false, the camera then moves to
     * the newest point.
     */
    private fun updateCurrentPath(moveToShowFull: Boolean = false) {
        HealthConfig.logE(tag, "updateCurrentPath ---> ")
        map?.let { map ->

            HealthConfig.logE(tag, "updateCurrentPath ---> start ")

            // Iterates over a copy so the list is not changed while it is being walked; clear then
            // empties it for the new set.
            currentPolyline.toTypedArray().forEach {
                it.remove()
            }
            currentPolyline.clear()

            val paths = arrayListOf<List<LatLng>>()
            paths.addAll(TrackUploadManager.instance.getHistory())
            val locations = TrackUploadManager.instance.locations
            if (locations.isNotEmpty()) {
                val pathArray = locations.map { gpsPoint ->
                    val simSet = arrayListOf<LatLng>()
                    // Segments with zero or one point are copied without change. Longer segments
                    // are simplified, with the original first and last points added at the two
                    // ends.
                    if (gpsPoint.size < 2) {
                        val set = mutableListOf<LatLng>()
                        set.addAll(gpsPoint.map {
                            LatLng(it.latitude, it.longitude)
                        })
                        simSet.addAll(set)
                    } else {
                        simSet.add(LatLng(gpsPoint.first().latitude, gpsPoint.first().longitude))
                        simSet.addAll(PathSimplification.getInstance().simplifyPath(gpsPoint.map {
                            LatLng(it.latitude, it.longitude)
                        }))
                        simSet.add(LatLng(gpsPoint.last().latitude, gpsPoint.last().longitude))
                    }
                    simSet
                }
                paths.addAll(pathArray)
            }
            paths.forEach {
                val polylineOptions = PolylineOptions()
                    .zIndex(100f)
                    .color(trackLine)
                    .addAll(it)
                currentPolyline.add(map.addPolyline(polylineOptions))
            }
            // Total point count across all segments, only for the log; for example, segments of 3
            // and 5 points give 8.
            val size = paths.fold(0) { acc, l -> acc + l.size }
            HealthConfig.logE(tag, "location size =  $size")

            if (paths.isNotEmpty() && !moveToShowFull) {
                val last = paths.last()
                // The newest segment can be empty, so its last point is read only after this
                // check.
                if (last.isNotEmpty()) {
                    val center = last.last()
                    mapMoveTo(center.latitude, center.longitude)
                }
            }

            HealthConfig.logE(
                tag,
                "updateCurrentPath ---> end  " + paths.size
            )
        }

    }

    private fun hasLocationPermission() = PermissionUtils.isGranted(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /**
     * A null distance is stored as 0.0. Every data update redraws the route and recenters on the
     * newest point.
     */
    override fun onDataChanged(
        data: ActivityDataReponse?,
        speed: Double?,
        distance: Double?
    ) {
        this.distance = distance ?: 0.0
        HealthConfig.logE(tag, "onDataChanged --> distance = $distance")
        updateCurrentPath()
    }

    private fun showFullPath(path: MutableList<LatLng>) {

        // The distance from the activity's detail plus the live distance decides between centering
        // on one point and fitting bounds; for example, 4 + 3 = 7 is under 10, so the camera
        // centers on the first point.
        val distance = activity.delegate?.detail?.distance ?: 0.0

        val currentDistance = distance + this.distance

        if (path.isEmpty()) {
            return
        }

        if (path.size < 2 || currentDistance < 10) {
            map?.moveCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.fromLatLngZoom(path.first(), zoomLevel)
                )
            )
        } else {

            HealthConfig.logE(tag, "showFullPath ---> \n ${Gson().toJson(path)}")
            val builder = LatLngBounds.builder()
            for (i in path) {
                builder.include(i)
            }
            val bounds = builder.build()

            // The screen width in pixels is passed as both the width and the height of the bounds
            // area, and the edge padding is 100 dp converted to pixels.
            val padding = activity.resources.displayMetrics.widthPixels
            map?.moveCamera(
                CameraUpdateFactory.newLatLngBounds(
                    bounds,
                    padding,
                    padding,
                    (100 * activity.resources.displayMetrics.density).toInt(),
                )
            )
        }

    }

    /**
     * moveToShowFull: true 移动到地图显示完整路径
     */
    private fun showHistoryPath(moveToShowFull: Boolean = false) {
        // Cleared first so repeated calls do not add the same points twice.
        historyRoutes.clear()

        HealthConfig.logD(tag, "setHistoryPath---->")
        val locations = TrackUploadManager.instance.locations

        TrackUploadManager.instance.getHistory().forEach {
            historyRoutes.addAll(it)
        }

        locations.forEach {
            historyRoutes.addAll(it.map {
                LatLng(it.latitude, it.longitude)
            })
        }

        // The polylines are drawn without recentering when moveToShowFull is true, so showFullPath
        // alone sets the camera afterwards.
        updateCurrentPath(moveToShowFull)
        if (moveToShowFull) {
            showFullPath(historyRoutes)
        }
    }


    /**
     * The permission check keeps the my-location layer toggle from throwing when no permission is
     * granted.
     */
    fun enableMyLocation() {
        if (hasLocationPermission()) {
            map?.isMyLocationEnabled = true
        }
    }

    fun disableMyLocation() {
        if (hasLocationPermission()) {
            map?.isMyLocationEnabled = false
        }
    }

    fun getScreenShot(callback: (Bitmap?) -> Unit) {
        // Runs on the main thread because changing the map and taking a snapshot are done there;
        // the callback gets null when there is no map or when any step throws.
        CoroutineScope(Dispatchers.Main).launch {

            if (map == null) {
                HealthConfig.logE(tag, "screenShot map is null")
                callback(null)
                return@launch
            }

            val map = map ?: return@launch
            try {
                // The location dot is hidden and the camera fits the whole route before the
                // snapshot, so the image shows only the track.
                disableMyLocation()
                showHistoryPath(true)
                // Gives the map time to render the new camera position and polylines before the
                // snapshot is taken.
                delay(500)

                val bitmap = map.snapShot()
                callback(bitmap)
            } catch (e: Exception) {
                HealthConfig.logE(tag, ExceptionUtils.convert(e))
                callback(null)
            }
        }
    }

    private fun createScreenshotFile(): File {
        return File(
            activity.externalCacheDir?.path,
            "${screenshotDir}/${System.currentTimeMillis()}.jpg"
        )
    }

    /**
     * Suspends until the map returns a snapshot or 5 seconds pass, whichever comes first. The
     * AtomicBoolean lets only the first of the two resume the continuation, since resuming it
     * twice throws. Each path also cancels the timer.
     */
    suspend fun GoogleMap.snapShot(): Bitmap? = suspendCoroutine { continuation ->
        val isReturn = AtomicBoolean(false)

        // Resumes with null if no snapshot arrives within 5 seconds
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                if (isReturn.compareAndSet(false, true)) {
                    continuation.resume(null)
                }
            }
        }, 5000)
        snapshot {
            timer.cancel()
            if (isReturn.compareAndSet(false, true)) {
                continuation.resume(it)
            }
        }
    }
}
