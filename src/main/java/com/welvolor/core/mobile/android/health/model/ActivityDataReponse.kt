/*
 * Gson model of an activity status reply. JSON keys map to properties through @SerializedName.
 * Every property is nullable, so a key missing from the JSON leaves that property null, and
 * readers must handle null for each one.
 */
package com.welvolor.core.mobile.android.health.model

import com.google.gson.annotations.SerializedName

data class ActivityDataReponse(

        @SerializedName("status")
        var status: String?,

        @SerializedName("activeTime")
        var activeTime: Long?,

        @SerializedName("steps")
        var steps: Long?,

        @SerializedName("distance")
        var distance: Long?,

        @SerializedName("success")
        var success: Boolean?,

        @SerializedName("endType")
        var endType: Long?,

        @SerializedName("calories")
        var calories: Long?,

        @SerializedName("remainStatusChangedDurationTs")
        var remainStatusChangedDurationTs: Long?,

        @SerializedName("latestDeviceUploadTs")
        var latestDeviceUploadTs: Long?,

        @SerializedName("latestServerUpdateTs")
        var latestServerUpdateTs: Long?

)
