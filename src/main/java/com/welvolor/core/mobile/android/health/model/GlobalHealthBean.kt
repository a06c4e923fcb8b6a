/*
 * Groups the current location with lists of activity and sleep records, stored under the JSON keys
 * current, list and sleeps.
 */
package com.welvolor.core.mobile.android.health.model

import com.google.gson.annotations.SerializedName

/**
 * When built from Kotlin code, both lists default to empty.
 */
data class GlobalHealthBean(
        @SerializedName("current")
        var current: CurrentLocation?,
        @SerializedName("list")
        var list: ArrayList<ActivityData> = arrayListOf(),
        @SerializedName("sleeps")
        var sleeps: ArrayList<SleepData> = arrayListOf()
)
