/*
 * Holds one value per language, read from the en and bm keys.
 */
package egnc.moh.base.compat

import com.google.gson.annotations.SerializedName

data class HelpCenterLanBean<T>(
    @SerializedName("en") val en: T,
    @SerializedName("bm") val bm: T
)
