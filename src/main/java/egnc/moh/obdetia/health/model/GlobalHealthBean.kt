/*
 * Pairs the current location with a list of ActivityData, and the Kotlin default gives an empty
 * list.
 */
package egnc.moh.obdetia.health.model

import com.google.gson.annotations.SerializedName

data class GlobalHealthBean(
    @SerializedName("current")
    var current: CurrentLocation?,
    @SerializedName("list")
    var list: ArrayList<ActivityData> = ArrayList()
)
