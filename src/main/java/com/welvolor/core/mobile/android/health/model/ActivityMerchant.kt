/*
 * Describes a merchant parsed by Gson, where each JSON key matches its property name and every
 * field is nullable.
 */
package com.welvolor.core.mobile.android.health.model

import com.google.gson.annotations.SerializedName

/**
 * lat and lng are Float, so coordinates keep only single precision.
 */
data class ActivityMerchant(
    @SerializedName("code") var code: String?,
    @SerializedName("name") var name: String?,
    @SerializedName("address") var address: String?,
    @SerializedName("lat") val lat: Float?,
    @SerializedName("lng") val lng: Float?,
    @SerializedName("radius") val radius: Int?,
    @SerializedName("picLink") var picLink: String?,
)
