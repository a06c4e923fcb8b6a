/*
 * Holds one activity record that Gson maps from the JSON keys named in each @SerializedName, so a
 * key must match its annotation exactly.
 */
package egnc.moh.obdetia.health.model

import com.google.gson.annotations.SerializedName

/**
 * Most fields are nullable, but userInputSteps and userInputCaloreis are non-nullable numbers and
 * cannot hold null.
 */
data class ActivityTrace(
    @SerializedName("uniqueId")
    var uniqueId: String?,
    @SerializedName("startTs")
    var startTs: Long?,
    @SerializedName("endTs")
    var endTs: Long?,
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
    var endFlag: Boolean?
)
