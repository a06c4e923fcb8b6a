/*
 * Holds a lazily created singleton whose callback fields are set by the host app. The static
 * helpers pass debug and error logs and health-sync reports through those callbacks, and do
 * nothing while a callback is still null.
 */
package com.welvolor.core.mobile.android.health.config

import android.util.Log
import com.google.android.gms.maps.model.LatLng

class HealthConfig private constructor() {
    companion object {
        @get:JvmName("instance")
        val instance by lazy { HealthConfig() }
        @JvmStatic fun getInstance() = instance

        @JvmStatic
        fun logD(tag: String, message: String) {
            instance.log?.invoke(Log.DEBUG, tag, message)
        }

        @JvmStatic
        fun logE(tag: String, message: String) {
            instance.log?.invoke(Log.ERROR, tag, message)
        }

        @JvmStatic
        fun error(tag: String, message: String) {
            instance.log?.invoke(Log.ERROR, tag, message)
        }

        @JvmStatic
        fun reportByHealthSync(map: Map<String, Any?>) {
            instance.logReport?.invoke("BNDTX-HEALTH-SYNC", map)
        }
    }

    var log: ((Int, String, String) -> Unit)? = null

    var logReport: ((String, Map<String, Any?>?) -> Unit)? = null

    /**
     * Only stored here; the caller passes a block that later receives the GPS-enabled flag and a
     * LatLng.
     */
    var requestLocation: ((block: (isOpenGPS: Boolean, latLng: LatLng) -> Unit) -> Unit)? = null
}
