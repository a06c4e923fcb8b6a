package com.welvolor.core.trtcroom.callin

import com.google.gson.annotations.SerializedName

/**
 * 视频账户信息
 *
 * 存储视频通话所需的认证信息。
 * 通过 [CallInVCViewModel.getAccount] 方法获取。
 */
data class VideoAccountVC(
    /**
     * 认证信息过期时间
     */
    @SerializedName("expireTime")
    val expireTime: Long?,

    /**
     * 用户ID
     */
    @SerializedName("userId")
    val userId: String?,

    /**
     * 用户签名
     *
     * 用于身份认证。
     */
    @SerializedName("userSig")
    val userSig: String?,

    /**
     * 应用ID
     */
    @SerializedName("sdkAppId")
    val sdkAppId: String?
)
