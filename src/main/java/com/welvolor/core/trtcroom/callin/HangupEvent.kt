package com.welvolor.core.trtcroom.callin

/**
 * 挂断事件
 * 包含挂断原因和可选的错误消息
 */
internal data class HangupEvent(
    val reason: HangupReason,
    val message: String? = null
)
