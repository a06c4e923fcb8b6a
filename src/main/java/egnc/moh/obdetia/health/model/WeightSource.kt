package egnc.moh.obdetia.health.model

import com.google.gson.annotations.SerializedName

/**
 * Where a health reading came from: a display name (e.g. the last part of the package) and the
 * package name.
 */
data class WeightSource(
    @SerializedName("name") val name: String,
    @SerializedName("packageName") val packageName: String,
)
