/*
 * Gson-bound status reply for an activity, whose three fields are all nullable and mutable.
 */
package egnc.moh.obdetia.health.model

import com.google.gson.annotations.SerializedName

data class ActivityStatusResponse(
    @SerializedName("id") var id: String?,
    @SerializedName("status") var status: String?,
    @SerializedName("activeTime") var activeTime: Long?
)
