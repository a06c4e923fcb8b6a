/*
 * Gson model for a config entry with a flag, a rules string and a domain list.
 */
package egnc.moh.base.compat

import com.google.gson.annotations.SerializedName

data class WebURLEvent(
    @SerializedName("enable")
    val enable: Boolean?,

    @SerializedName("rules")
    val rules: String?,

    @SerializedName("domainList")
    val domainList: List<String>?,
)
