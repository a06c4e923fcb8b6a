/*
 * Holds a call room's status as mapped by Gson from JSON, including its member list and an end
 * flag that isRoomEnd turns into a Boolean.
 */
package com.welvolor.core.trtcroom.bean

import com.google.gson.annotations.SerializedName

data class VCStatus(
    @SerializedName("roomId")
    val roomId: Int,
    @SerializedName("orderId")
    val orderId: String,
    @SerializedName("isEnd")
    val isEnd: Int,
    @SerializedName("startTime")
    val startTime: String,
    @SerializedName("endTime")
    val endTime: String,
    @SerializedName("connectTime")
    val connectTime: String, // 答应时间
    @SerializedName("endReason")
    val endReason: String, // 结束原因
    @SerializedName("members")
    val members: List<Member>,
) {
    /**
     * Any nonzero isEnd, such as 1, means the room has ended; only 0 gives false.
     */
    val isRoomEnd: Boolean
        get() = isEnd != 0
}
