package com.welvolor.core.mobile.android.health.track

/**
 * 轨迹上传的各类错误码
 */
object TrackErrorCode {
    /**
     * token 过期
     */
    val ERROR_TOKEN_EXPIRED = 401

    /**
     * token 不存在
     */
    val ERROR_TOKEN_NOT_EXIST = 1001

    /**
     * 用户活动不存在
     */
    val ERROR_ACTIVITY_NOT_EXIST = 20000005

    /**
     * 活动结束校验
     */
    val ERROR_ACTIVITY_END_CHECK = 20000006

    /**
     * 活动自动中止
     */
    val ERROR_ACTIVITY_AUTO_ABORT = 20000010
}
