/*
 * Holds the server's reply with a name, the last UTC time string, and a fetch cycle; the JSON key
 * fetchCycleSeconds maps to fetchCircleSeconds.
 */
package egnc.moh.obdetia.health.model

import com.google.gson.annotations.SerializedName

data class HealthDataResponse(
    @SerializedName("name")
    val name:String?,
    @SerializedName("lastUtcTime")
    val lastUtcTime:String?,
    @SerializedName("fetchCycleSeconds")
    val fetchCircleSeconds:Int?
)
