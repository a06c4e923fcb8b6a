/*
 * Describes one tracked activity between startTs and endTs as a Gson-mapped record, holding
 * measured totals alongside steps and calories the user entered.
 */
package com.welvolor.core.mobile.android.health.model

import com.google.gson.annotations.SerializedName

/**
 * startTs, endTs, userInputSteps and userInputCaloreis are declared non-null, while the other
 * properties, including the measured steps and calories, may be null.
 */
data class ActivityTrack(
    @SerializedName("uniqueId")
    var uniqueId: String?,
    @SerializedName("startTs")
    var startTs: Long,
    @SerializedName("endTs")
    var endTs: Long,
    @SerializedName("type")
    var type: String?,
    @SerializedName("name")
    var name: String?,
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
    var userInputCaloreis: Long,
    @SerializedName("activeTime")
    var activeTime: Long?,
    @SerializedName("endFlag")
    var endFlag: Boolean?,
)
