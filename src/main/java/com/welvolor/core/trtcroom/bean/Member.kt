package com.welvolor.core.trtcroom.bean

import com.google.gson.annotations.SerializedName

/**
 * 房间成员详细信息
 */
data class Member(
    @SerializedName(value = "userId") val userId: String,
    @SerializedName(value = "userName") val userName: String,
    @SerializedName(value = "identity") val identity: String,
    @SerializedName(value = "joinTime") val joinTime: String,
    @SerializedName(value = "leaveTime") val leaveTime: String?,
    @SerializedName(value = "isLeave") val isLeave: Int,
    @SerializedName(value = "leaveReason") val leaveReason: String,
    @SerializedName(value = "beatTime") val beatTime: String,
    @SerializedName(value = "isTimeout") val isTimeout: Int,
)
