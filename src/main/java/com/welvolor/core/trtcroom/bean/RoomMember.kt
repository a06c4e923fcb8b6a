package com.welvolor.core.trtcroom.bean

import com.google.gson.annotations.SerializedName

/**
 * 房间成员信息
 */
data class RoomMember(
    @SerializedName(value = "total") val total: Int = 0,
    @SerializedName(value = "roomMembers") val roomMembers: List<RoomMemberDetail> = emptyList(),
)
