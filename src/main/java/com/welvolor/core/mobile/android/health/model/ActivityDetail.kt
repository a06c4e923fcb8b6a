/*
 * Holds one activity record parsed by Gson from JSON, with every field nullable so absent keys
 * stay null; status, activeTime, distance, calories, endType, remainStatusChangedDurationTs and
 * activityMerchant are var and can be reassigned after parsing.
 */
package com.welvolor.core.mobile.android.health.model

import com.google.gson.annotations.SerializedName

/**
 * Several JSON keys differ from property names: taskId maps to id, taskName to name, duration to
 * activeTime and exerciseShowFields to exerciseDisplayFields; activityMerchant has no annotation,
 * so Gson reads it under its own name.
 */
data class ActivityDetail(
    @SerializedName("taskId") val id: String?,
    @SerializedName("recordId") val recordId: String?,
    @SerializedName("taskName") val name: String?,
    @SerializedName("remainStatusChangedDurationTs") var remainStatusChangedDurationTs: Long?,
    @SerializedName("movementStatus") val movementStatus: Boolean?,
    @SerializedName("status") var status: String?,
    @SerializedName("duration") var activeTime: Long?,
    @SerializedName("distance") var distance: Double?,
    @SerializedName("calories") var calories: Double?,
    @SerializedName("heartRate") val heartRate: Int?,
    @SerializedName("latestDeviceUploadTs") val latestDeviceUploadTs: Long?,
    @SerializedName("source") val source: String?,
    @SerializedName("routineType") val routineType: String?,
    @SerializedName("speed") val speed: Float?,
    @SerializedName("deviceOs") val deviceOs: String?,
    @SerializedName("endType") var endType: Long?,
    @SerializedName("routePoints") val routePoints: List<List<List<Double>>>?,
    @SerializedName("exerciseShowFields") val exerciseDisplayFields: List<ExerciseDisplayField>?,
    @SerializedName("merchantCode") val merchantCode: String?,
    var activityMerchant: ActivityMerchant?,
)
