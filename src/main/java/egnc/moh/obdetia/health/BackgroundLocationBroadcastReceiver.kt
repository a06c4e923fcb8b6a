/*
 * Forwards Location fixes sent with the background location service's data action into
 * RunningSportManager. Intents with any other action, and intents with no parcelable "data" extra,
 * are ignored.
 */
package egnc.moh.obdetia.health

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build

class BackgroundLocationBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == RunningSportBackgroundLocationService.LOCATION_SERVICE_DATA_ACTION) {
            // The class-typed getParcelableExtra overload exists from API 33; older versions fall
            // back to the untyped call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("data", Location::class.java)
            } else {
                intent.getParcelableExtra("data")
            }?.let {
                RunningSportManager.instance.addLocation(it)
            }
        }
    }
}
