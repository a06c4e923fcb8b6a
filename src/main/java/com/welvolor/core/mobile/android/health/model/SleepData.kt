/*
 * Represents one sleep period, with Gson mapping its properties to the JSON keys startTs, endTs,
 * sleepMs and details.
 */
package com.welvolor.core.mobile.android.health.model

import com.google.gson.annotations.SerializedName

/**
 * sleepTime is stored on its own, so nothing forces it to equal endTime minus startTime.
 */
data class SleepData(
        @SerializedName("startTs")
        val startTime: Long,
        @SerializedName("endTs")
        val endTime: Long,
        @SerializedName("sleepMs")
        val sleepTime: Long,
        @SerializedName("details")
        val details: List<SleepStage>

)
