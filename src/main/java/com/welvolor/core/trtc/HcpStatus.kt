/*
 * Gson fills this immutable record from JSON by the serialized key names; every field is nullable,
 * so any missing key stays null.
 */
package com.welvolor.core.trtc

import com.google.gson.annotations.SerializedName

data class HcpStatus(
    @SerializedName("recordId")
    val recordId: Long?,
    @SerializedName("isConnecting")
    val isConnecting: Long?,
    @SerializedName("requestTime")
    val requestTime: Long?,
    @SerializedName("isTimeOut")
    val isTimeOut: Long?,
    @SerializedName("isEnd")
    val isEnd: Long?,
    @SerializedName("endReason")
    val endReason: String?,
)
