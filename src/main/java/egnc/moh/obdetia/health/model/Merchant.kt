package egnc.moh.obdetia.health.model

import com.google.gson.annotations.SerializedName

/**
 * The merchant of an activity detail; the screen shows its name and address.
 */
data class Merchant(
    @SerializedName("name") val name: String?,
    @SerializedName("address") val address: String?,
)
