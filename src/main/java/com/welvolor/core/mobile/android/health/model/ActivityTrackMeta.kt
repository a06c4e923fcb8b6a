/*
 * Carries two integer limits for activity tracking, maxDuration and minActiveTime, mapped from
 * JSON.
 */
package com.welvolor.core.mobile.android.health.model

import com.google.gson.annotations.SerializedName

data class ActivityTrackMeta(
    @SerializedName("maxDuration")
    var maxDuration: Int,
    @SerializedName("minActiveTime")
    var minActiveTime: Int,
)
