/*
 * Pairs per-language page arguments with per-language URLs for one help center entry.
 */
package egnc.moh.base.compat

import com.google.gson.annotations.SerializedName

data class HelpCenterConfigBean(
    @SerializedName("args") val args: HelpCenterLanBean<HelpCenterArgsBean>?,
    @SerializedName("url") val url: HelpCenterLanBean<String>?
)
