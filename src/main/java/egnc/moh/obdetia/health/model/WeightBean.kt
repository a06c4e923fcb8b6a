package egnc.moh.obdetia.health.model

import com.google.gson.annotations.SerializedName

/**
 * One weight or sleep reading for the health upload. Times are formatted strings; value is kg for
 * weight and seconds for sleep. source is the platform that stored the reading, device the app
 * that wrote it.
 */
data class WeightBean(
    @SerializedName("startTime") val startTime: String,
    @SerializedName("endTime") val endTime: String,
    @SerializedName("value") val value: Number,
    @SerializedName("unit") val unit: String,
    @SerializedName("name") val name: String,
    @SerializedName("source") val source: WeightSource,
    @SerializedName("device") val device: WeightSource,
)
