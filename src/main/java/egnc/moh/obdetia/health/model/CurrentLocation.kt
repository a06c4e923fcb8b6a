/*
 * Holds a latitude and longitude pair parsed by Gson, and either one may be null.
 */
package egnc.moh.obdetia.health.model

import com.google.gson.annotations.SerializedName

data class CurrentLocation(
    @SerializedName("lat")
    var lat: Double?,
    @SerializedName("lng")
    var lng: Double?
)
