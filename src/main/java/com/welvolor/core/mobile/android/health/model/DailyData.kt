/*
 * Carries one period's activity totals between startTs and endTs, and Gson converts it to and from
 * JSON using the key in each @SerializedName.
 */
package com.welvolor.core.mobile.android.health.model

import com.google.gson.annotations.SerializedName

/**
 * The timestamps and measured totals may be null, while the user-input steps and calories may not.
 */
data class DailyData(
    @SerializedName("startTs")
    var startTs: Long?,
    @SerializedName("endTs")
    var endTs: Long?,
    @SerializedName("steps")
    var steps: Long?,
    @SerializedName("distance")
    var distance: Long?,
    @SerializedName("calories")
    var calories: Long?,
    @SerializedName("heartRate")
    var heartRate: Long?,
    @SerializedName("userInputSteps")
    var userInputSteps: Int,
    @SerializedName("userInputCaloreis")
    var userInputCaloreis: Long

)
