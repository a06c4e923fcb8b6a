/*
 * Negative numeric error codes for health permission and data operations; callers send them to
 * callbacks as strings via toString, such as "-10009".
 */
package com.welvolor.core.mobile.android.health

object ErrorCode {
    const val CODE_GOOGLE_AUTH_FAILED = -10001
    const val CODE_USER_AUTH_FAILED = -10002

    /** 订阅 */
    const val CODE_SUBSCRIBE_ERR = -10003

    /** 取消订阅 */
    const val CODE_UNSUBSCRIBE_ERR = -10005

    /** 读取步数 */
    const val CODE_READ_STEPS_ERR = -10006

    /** 参数错误 */
    const val CODE_PARAMS_ERROR = -10007

    /** 设备不支持 GMS */
    const val CODE_UN_SUPPORT_GMS = -10009
}
