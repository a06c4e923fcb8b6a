package com.welvolor.core.trtcroom.callin

/**
 * 功能：当有医生远程电话接入时，记录接入的信息
 */
data class CallInPushState (
    val doctorName: String? = null,
    val avatar: String? = null,
    val roomId: String? = null, // 医生的roomId
    val orderId: String? = null, // 订单ID
)
