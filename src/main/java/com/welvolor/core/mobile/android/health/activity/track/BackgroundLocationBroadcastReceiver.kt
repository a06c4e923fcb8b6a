/*
 * Takes the location-fix broadcasts sent by RunningSportBackgroundLocationService and passes each
 * Location, read from the "data" extra, to a LocationCenter's updateLocation.
 */
package com.welvolor.core.mobile.android.health.activity.track

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import com.welvolor.core.mobile.android.health.track.LocationCenter
import com.welvolor.core.mobile.android.health.track.TrackUploadManager

class BackgroundLocationBroadcastReceiver(private val center: LocationCenter? = null): BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == RunningSportBackgroundLocationService.LOCATION_SERVICE_DATA_ACTION) {

            // API 33 (TIRAMISU) and later use the typed getParcelableExtra overload; older
            // versions use the untyped one.
            val data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("data", Location::class.java)
            } else {
                intent.getParcelableExtra<Location>("data")
            }

            if (data !=null) {
                // A center given to the constructor wins; when it is null, TrackUploadManager's
                // trackLocationCenter is cast and used.
                val location = center ?: TrackUploadManager.getInstance().trackLocationCenter as LocationCenter
                location.updateLocation(data)
            }

        }
    }
}
