/*
 * Carries one room member's details, mapped by Gson from the JSON keys given in each
 * SerializedName.
 */
package com.welvolor.core.trtcroom.bean

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so isLeave is 0 unless it is given.
 */
data class RoomMemberDetail (
    @SerializedName("userId")
    val userId: String? = null,
    @SerializedName("userName")
    val userName: String? = null,
    @SerializedName("identity")
    val identity: String? = null,
    @SerializedName("joinTime")
    val joinTime: String? = null,
    @SerializedName("leaveTime")
    val leaveTime: String? = null,
    @SerializedName("isLeave")
    val isLeave: Int = 0,
    @SerializedName("leaveReason")
    val leaveReason: String? = ""
)
