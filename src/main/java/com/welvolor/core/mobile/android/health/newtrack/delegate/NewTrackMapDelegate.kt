/*
 * Draws the recorded and live route of a track on a Google map hosted in a fragment, keeps the
 * camera on the user's position, and captures a snapshot of the whole route. loadMap adds the map
 * fragment once, and onMapReady then stores the map, draws the route and places the camera from
 * the device's last location, or from recorded points when that fails or permission is missing.
 * Each onDataChanged call redraws every polyline from the NewTrackUploadManager singleton's
 * history and current segments and follows the newest point. getScreenShot reframes to the full
 * route, waits, then suspends on a map snapshot that gives up after five seconds.
 */
package com.welvolor.core.mobile.android.health.newtrack.delegate

import android.Manifest
import android.graphics.Bitmap
import android.view.ViewGroup
import com.blankj.utilcode.util.PermissionUtils
import com.welvolor.core.mobile.android.health.R
import com.welvolor.core.mobile.android.health.model.ActivityDataReponse
import com.welvolor.core.mobile.android.health.newtrack.NewTrackActivity
import com.welvolor.core.mobile.android.health.newtrack.NewTrackUploadManager
import com.welvolor.core.mobile.android.health.track.OnDataChangedListener
import com.welvolor.core.mobile.android.health.util.PathSimplification
import com.welvolor.log.EvydLog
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
import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class NewTrackMapDelegate(val container: ViewGroup, val activity: NewTrackActivity) :
    OnMapReadyCallback,
    OnDataChangedListener {
    val tag = "TrackMapDelegate"
    var map: GoogleMap? = null
    /**
     * Guards loadMap so the fragment is added only once; it is set right after getMapAsync, not
     * when the map arrives.
     */
    var hasLoaded = false
    /**
     * Set to true by the map-loaded callback registered in onMapReady.
     */
    var mapLoaded = false
    private val zoomLevel = 16F
    /**
     * Polylines now on the map, kept so each redraw can remove them first; without this, every
     * update would stack another copy of the route.
     */
    val currentPolyline = ArrayList<Polyline>()
    /**
     * Flat list of route points used to choose camera positions; showHistoryPath rebuilds it,
     * moveLocationByHistory appends to it.
     */
    val historyRoutes = mutableListOf<LatLng>()
    /**
     * Live distance from the latest onDataChanged, added to the activity's detail distance in
     * showFullPath.
     */
    var distance = 0.0
    val trackLine = 0xFFFB6E08.toInt()
    private val screenshotDir = "screenshot_track_report"
    private var renderTime = 0L


    fun loadMap() {
        // Later calls only turn the my-location layer back on, which getScreenShot turns off.
        if (hasLoaded) {
            if (hasLocationPermission()) {
                map?.isMyLocationEnabled = true
            }
            return
        }
        val mapFragment = SupportMapFragment.newInstance()
        activity.supportFragmentManager.beginTransaction().add(R.id.mapContainer, mapFragment)
            .commit()
        // The map is delivered asynchronously to onMapReady on this object.
        mapFragment.getMapAsync(this)
        hasLoaded = true
    }

    override fun onMapReady(map: GoogleMap) {
        this@NewTrackMapDelegate.map = map
        showHistoryPath()
        map.uiSettings.isMyLocationButtonEnabled = false
        map.setOnMapLoadedCallback {
            mapLoaded = true
        }
        map.isIndoorEnabled = true

        if (hasLocationPermission()) {
            map.isMyLocationEnabled = true
            // lastLocation can complete with a null result when no fix is cached; that case falls
            // back to the recorded route.
            LocationServices.getFusedLocationProviderClient(activity).lastLocation.addOnCompleteListener { task ->
                if (task.isSuccessful && task.result != null) {
                    mapMoveTo(task.result.latitude, task.result.longitude)
                } else {
                    moveLocationByHistory()
                }
            }
        } else {
            moveLocationByHistory()
        }

        // Each my-location fix recenters the camera and is forwarded to the tracking center,
        // tagged "Google Map" as its source.
        map.setOnMyLocationChangeListener {
            mapMoveTo(it.latitude, it.longitude)
            NewTrackUploadManager.getInstance().trackLocationCenter.updateLocation(it, "Google Map")
        }
    }

    private fun moveLocationByHistory() {
        NewTrackUploadManager.getInstance().getHistory().forEach { locations ->
            historyRoutes.addAll(locations)
        }
        val lastLocation = NewTrackUploadManager.getInstance().lastLocation
        // Priority: the manager's lastLocation, then the last recorded point, then fixed
        // coordinates when neither exists.
        if (historyRoutes.isEmpty() && lastLocation == null) {
            mapMoveTo(1.277972, 103.844463)
        } else if (lastLocation != null) {
            mapMoveTo(lastLocation.latitude, lastLocation.longitude)
        } else {
            val last = historyRoutes.last()
            mapMoveTo(last.latitude, last.longitude)
        }
    }


    /**
     * Always uses zoom 16 and does nothing while the map is null.
     */
    private fun mapMoveTo(latitude: Double, longitude: Double) {
        val cu = CameraUpdateFactory.newCameraPosition(
            CameraPosition.fromLatLngZoom(
                LatLng(
                    latitude,
                    longitude
                ), zoomLevel
            )
        )
        map?.moveCamera(cu)
    }

    /**
     * Rebuilds all polylines: stored history segments are drawn as they are, live segments are
     * simplified first, and each segment becomes its own polyline. With moveToShowFull true the
     * final recenter is skipped so showFullPath can frame the route instead.
     */
    private fun updateCurrentPath(moveToShowFull: Boolean = false) {
        EvydLog.e2File(tag, "updateCurrentPath ---> ")
        val map = this.map ?: return
        EvydLog.e2File(tag, "updateCurrentPath ---> start ")
        currentPolyline.forEach { it.remove() }
        currentPolyline.clear()
        val history = mutableListOf<List<LatLng>>()
        history.addAll(NewTrackUploadManager.getInstance().getHistory())
        val locations = NewTrackUploadManager.getInstance().locations
        if (locations.isNotEmpty()) {
            val simplificationLocation = locations.map {
                val latLngs = mutableListOf<LatLng>()
                // Segments under two points are copied unchanged; longer ones are simplified and
                // bracketed by their own first and last points so the ends stay exact whatever
                // simplifyPath keeps.
                if (it.size < 2) {
                    latLngs.addAll(it.map { location -> LatLng(location.latitude, location.longitude) })
                } else {
                    latLngs.add(LatLng(it.first().latitude, it.first().longitude))
                    latLngs.addAll(
                        PathSimplification.getInstance()
                            .simplifyPath(it.map { location -> LatLng(location.latitude, location.longitude) })
                    )
                    latLngs.add(LatLng(it.last().latitude, it.last().longitude))
                }
                latLngs
            }
            history.addAll(simplificationLocation)
        }
        history.forEach {
            val currentRoutes = PolylineOptions()
            // zIndex 100 draws the route above overlays with a lower z-index.
            currentRoutes.zIndex(100f)
            currentRoutes.color(trackLine)
            currentRoutes.addAll(it)
            currentPolyline.add(map.addPolyline(currentRoutes))
        }
        EvydLog.e2File(tag, "location size =  ${history.sumOf { it.size }}")

        // Follows the last point of the last segment; an empty last segment leaves the camera
        // where it is.
        if (history.isNotEmpty() && !moveToShowFull) {
            val lastLocations = history.last()
            if (lastLocations.isNotEmpty()) {
                val last = lastLocations.last()
                mapMoveTo(last.latitude, last.longitude)
            }
        }
        EvydLog.e2File(tag, "updateCurrentPath ---> end  ${history.size}")
    }

    private fun hasLocationPermission(): Boolean {
        // isGranted is true only when every listed permission is granted, so both fine and coarse
        // location are needed.
        return PermissionUtils.isGranted(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }


    override fun onDataChanged(data: ActivityDataReponse?, speed: Double?, distance: Double?) {
        // data and speed are not used; a null distance resets the stored value to 0.0.
        this.distance = distance ?: 0.0
        EvydLog.e2File(tag, "onDataChanged --> distance = $distance")
        updateCurrentPath()
    }

    private fun showFullPath(path: List<LatLng>) {
        // For example, a detail distance of 4.0 plus a live distance of 5.0 gives 9.0, under 10,
        // so the camera centers on the first point at zoom 16 instead of fitting bounds.
        val realDistance = (activity.delegate?.detail?.distance ?: 0.0) + distance
        if (path.isNotEmpty()) {
            if (path.size < 2 || realDistance < 10) {
                map?.moveCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.fromLatLngZoom(
                            path.first(),
                            zoomLevel
                        )
                    )
                )
            } else {
                EvydLog.e2File(tag, "showFullPath ---> \n ${Gson().toJson(path)}")
                val b = LatLngBounds.Builder()
                path.forEach { b.include(it) }
                val bounds = b.build()
                // Bounds are fitted into a square of screen-width pixels per side, with 100 dp of
                // padding; at density 3 that is 300 px.
                val w1 = activity.resources.displayMetrics.widthPixels
                map?.moveCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        bounds, w1, w1, (100 * activity.resources.displayMetrics.density).toInt()
                    )
                )
            }
        }
    }


    private fun showHistoryPath(moveToShowFull: Boolean = false) {
        // Cleared first so repeated calls rebuild the list instead of growing it.
        historyRoutes.clear()
        EvydLog.d2File(tag, "setHistoryPath---->")
        val locations = NewTrackUploadManager.getInstance().locations
        NewTrackUploadManager.getInstance().getHistory().forEach { locations ->
            historyRoutes.addAll(locations)
        }
        locations.forEach { routes ->
            historyRoutes.addAll(routes.map { LatLng(it.latitude, it.longitude) })
        }
        // The polylines are redrawn before showFullPath, so the framing applies to the freshly
        // drawn route.
        updateCurrentPath(moveToShowFull)
        if (moveToShowFull) {
            showFullPath(historyRoutes)
        }
    }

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

    fun getScreenShot(callback: (bitmap: Bitmap?) -> Unit) {
        // Runs on the main dispatcher because GoogleMap calls must be made on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            if (map == null) {
                EvydLog.e2File(tag, "screenShot map is null")
                callback(null)
                return@launch
            }
            val map = map ?: return@launch
            try {
                // Hide the own-location marker and show the whole route before taking the snapshot
                disableMyLocation()
                showHistoryPath(true)
                // Gives the map 500 ms to render the new camera position before the snapshot is
                // taken.
                delay(500)

                val snapShot = snapShot(map)
                callback(snapShot)
            } catch (e: Exception) {
                e.printStackTrace()
                EvydLog.e2File(e)
                callback(null)
            }
        }

    }

    private fun createScreenshotFile(): File {
        // The file sits in a subfolder of the external cache and is named by the current time in
        // milliseconds.
        return File(
            activity.externalCacheDir?.path,
            "$screenshotDir/${System.currentTimeMillis()}.jpg"
        )
    }

    private fun clearScreenshotFile() {
        try {
            // listFiles returns null when the folder is missing, so nothing happens; each file
            // found is only marked for deletion when the JVM exits, not deleted now.
            File(activity.externalCacheDir?.path, screenshotDir).listFiles()?.forEach {
                try {
                    it.deleteOnExit()
                } catch (e: Exception) {
                    e.printStackTrace()
                    EvydLog.e2File(e)
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
            EvydLog.e2File(e)
        }
    }

    private fun saveBitmapToFile(bitmap: Bitmap, file: File): Boolean {
        try {
            val fileOutputStream = FileOutputStream(file)
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
            fileOutputStream.flush()
            fileOutputStream.close()
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            EvydLog.e2File(e)
        }
        return false
    }

    // Resumes with null if the map does not deliver a snapshot within 5 seconds
    suspend fun snapShot(map: GoogleMap): Bitmap? = suspendCoroutine { c ->
        val isReturn = AtomicBoolean(false)
        // The timer runs on its own thread, so an atomic flag decides which of the timer or the
        // snapshot callback resumes the continuation; resuming it twice would throw.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                if (isReturn.compareAndSet(false, true)) {
                    c.resume(null)
                }
            }
        }, 5000)
        // The callback cancels the timer and resumes with the bitmap, which may itself be null.
        map.snapshot(object : GoogleMap.SnapshotReadyCallback {
            override fun onSnapshotReady(bitmap: Bitmap?) {
                timer.cancel()
                if (isReturn.compareAndSet(false, true)) {
                    c.resume(bitmap)
                }
            }
        })
    }
}
