/*
 * Gson model of an activity summary between startTs and endTs. Steps, distance, calories, heart
 * rate and the ActivityTrack list are optional, and only the two timestamps are declared non-null.
 */
package com.welvolor.core.mobile.android.health.model

import com.google.gson.annotations.SerializedName

data class ActivityData(

        @SerializedName("startTs")
        var startTs: Long,

        @SerializedName("endTs")
        var endTs: Long,

        @SerializedName("steps")
        var steps: Long?,

        @SerializedName("distance")
        var distance: Long?,

        @SerializedName("calories")
        var calories: Long?,

        @SerializedName("heartRate")
        var heartRate: Long?,

        @SerializedName("activities")
        var activities: List<ActivityTrack>?

)
