/*
 * Carries an activity's status as Gson reads it from JSON; @SerializedName binds each property to
 * its JSON key.
 */
package com.welvolor.core.mobile.android.health.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so a key missing from the JSON leaves its property null.
 */
data class ActivityStatusResponse(
    @SerializedName("id")
    var id: String?,
    @SerializedName("status")
    var status: String?,
    @SerializedName("endType")
    var endType: Long?,
    @SerializedName("activeTime")
    var activeTime: Long?,
    @SerializedName("remainStatusChangedDurationTs")
    var remainStatusChangedDurationTs: Long?,
    @SerializedName("latestDeviceUploadTs")
    var latestDeviceUploadTs: Long?,
)
