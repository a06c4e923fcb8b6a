package com.welvolor.core.trtcroom.callin

/**
 * 挂断原因枚举
 * 用于追踪和分析挂断的原因
 */
internal enum class HangupReason {
    /**
     * These names reach hangup log data through reason.name, so renaming a constant changes the
     * reported value.
     */
    USER_CLICK,        // 用户主动点击挂断
    TIMEOUT,           // 等待超时
    ACCOUNT_NULL,      // 账户信息为空
    ORDER_ID_EMPTY,    // 订单ID为空
    GET_ACCOUNT_FAILED,// 获取账户失败
    HANGUP_API_FAILED, // 挂断接口失败
    PERMISSION_DENIED, // 权限被拒绝
    PERMISSION_CANCEL, // 权限申请被取消
    UNKNOWN            // 未知原因
}
