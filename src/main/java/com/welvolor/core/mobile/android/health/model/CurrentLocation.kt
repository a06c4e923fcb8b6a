/*
 * Holds a latitude and longitude pair read from JSON; either may be null.
 */
package com.welvolor.core.mobile.android.health.model

import com.google.gson.annotations.SerializedName

data class CurrentLocation(
    @SerializedName("lat")
    var lat: Double?,
    @SerializedName("lng")
    var lng: Double?,
)
