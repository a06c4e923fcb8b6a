/*
 * Describes one activity record as Gson decodes it, with each property bound to a JSON key through
 * SerializedName. Every property is nullable, so a key missing from the payload leaves that
 * property null instead of failing the parse.
 */
package egnc.moh.obdetia.health.model

import com.google.gson.annotations.SerializedName

/**
 * Only activeTime, distance and calories are var, so they can be changed after parsing. The JSON
 * key avg_speed maps to avgSpeed. Because summaryDisplayFields is typed Any, Gson fills it with
 * its generic maps, lists or primitives.
 */
data class ActivityDetail(
    @SerializedName("id") val id: String?,
    @SerializedName("activityId") val activityId: String?,
    @SerializedName("name") val name: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("icon") val icon: String?,
    @SerializedName("movementStatus") val movementStatus: Boolean?,
    @SerializedName("introductionPic") val introductionPic: String?,
    @SerializedName("link") val link: String?,
    @SerializedName("status") val status: String?,
    @SerializedName("startTime") val startTime: String?,
    @SerializedName("endTime") val endTime: String?,
    @SerializedName("rpe") val rpe: Int?,
    @SerializedName("activeTime") var activeTime: Long?,
    @SerializedName("distance") var distance: Double?,
    @SerializedName("calories") var calories: Double?,
    @SerializedName("heartRate") val heartRate: Int?,
    @SerializedName("latestDeviceUploadTs") val latestDeviceUploadTs: Long?,
    @SerializedName("source") val source: String?,
    @SerializedName("avg_speed") val avgSpeed: Float?,
    @SerializedName("deviceOs") val deviceOs: String?,
    @SerializedName("merchant") val merchant: Merchant?,
    @SerializedName("routePoints") val routePoints: List<List<List<Double>>>?,
    @SerializedName("routeSnapshotLink") val routeSnapshotLink: String?,

    @SerializedName("exerciseDisplayFields") val exerciseDisplayFields: List<ExerciseDisplayField>?,
    @SerializedName("summaryDisplayFields") val summaryDisplayFields: Any?,
    @SerializedName("meta") val meta: ActivityTrackMeta?
)
