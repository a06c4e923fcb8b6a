/*
 * Carries one activity reading parsed by Gson, each property bound to the JSON key in its
 * annotation and left null when that key is absent.
 */
package egnc.moh.obdetia.health.model

import com.google.gson.annotations.SerializedName

/**
 * All properties are var, so a parsed instance can be changed afterwards.
 */
data class ActivityDataReponse(
    @SerializedName("status") var status: String?,
    @SerializedName("activeTime") var activeTime: Long?,
    @SerializedName("steps") var steps: Long?,
    @SerializedName("distance") var distance: Long?,
    @SerializedName("success") var success: Boolean?,
    @SerializedName("calories") var calories: Long?,
    @SerializedName("latestDeviceUploadTs") var latestDeviceUploadTs: Long?,
    @SerializedName("latestServerUpdateTs") var latestServerUpdateTs: Long?
)
