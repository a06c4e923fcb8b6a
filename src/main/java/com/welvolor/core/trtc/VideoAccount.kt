/*
 * Gson fills this account record from JSON by key name; any of its five nullable fields stays null
 * when its key is absent.
 */
package com.welvolor.core.trtc

import com.google.gson.annotations.SerializedName

data class VideoAccount(
    @SerializedName("sdkAppId")
    val sdkAppId: Int?,
    @SerializedName("userId")
    val userId: String?,
    @SerializedName("userSig")
    val userSig: String?,
    @SerializedName("initTime")
    val initTime: Long?,
    @SerializedName("expireTime")
    val expireTime: Long?
)
