package egnc.moh.obdetia.health.model

import com.google.gson.annotations.SerializedName

/**
 * 记录本次活动一些约束性的时间信息
 */
data class ActivityTrackMeta(
    @SerializedName("maxDuration")
    var maxDuration: Int,
    @SerializedName("minActiveTime")
    var minActiveTime: Int
)
