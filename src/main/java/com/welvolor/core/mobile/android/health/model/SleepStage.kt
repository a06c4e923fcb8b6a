/*
 * Marks one interval within a sleep period with an integer stage code, read from JSON by Gson.
 */
package com.welvolor.core.mobile.android.health.model

import com.google.gson.annotations.SerializedName

data class SleepStage(
        @SerializedName("startTime")
        val startTime: Long,
        @SerializedName("endTime")
        val endTime: Long,
        @SerializedName("sleepStage")
        val sleepStage: Int
)
