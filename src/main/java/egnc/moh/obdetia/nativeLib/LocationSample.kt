/*
 * Holds one location reading: its coordinates, a long timestamp and its speed, with Gson names
 * matching each property.
 */
package egnc.moh.obdetia.nativeLib

import com.google.android.gms.maps.model.LatLng
import com.google.gson.annotations.SerializedName

data class LocationSample (
    @SerializedName("latLng")
    var latLng: LatLng,
    @SerializedName("time")
    var time: Long,
    @SerializedName("speed")
    var speed: Float,
)
