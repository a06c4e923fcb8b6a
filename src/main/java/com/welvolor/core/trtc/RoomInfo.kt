/*
 * Gson maps a JSON room description onto this immutable record by the serialized key names,
 * leaving null for any key the JSON lacks.
 */
package com.welvolor.core.trtc

import com.google.gson.annotations.SerializedName

data class RoomInfo(
    @SerializedName("hcUserId")
    val hcUserId: String?,
    @SerializedName("hcUserName")
    val hcUserName: String?,
    @SerializedName("roomId")
    val roomId: String?,
    @SerializedName("visitId")
    val visitId: String?,
    @SerializedName("recordId")
    val recordId: Long?,
    @SerializedName("status")
    val status: String?,
    @SerializedName("popMessage")
    val popMessage: String?,
)
