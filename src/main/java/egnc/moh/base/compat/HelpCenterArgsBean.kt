/*
 * Holds display arguments for a help center page as parsed by Gson. Snake_case and camelCase JSON
 * keys map onto nullable fields, and absent keys stay null.
 */
package egnc.moh.base.compat

import com.google.gson.annotations.SerializedName

data class HelpCenterArgsBean(
    @SerializedName("fixed_title") val fixedTitle: Int?,
    @SerializedName("full_screen") val fullScreen: Int?,
    @SerializedName("hideProgress") val hideProgress: Int?,
    @SerializedName("popDisabled") val popDisabled: Int?,
    @SerializedName("right_icon_type") val rightIconType: Int?,
    @SerializedName("right_title") val rightTitle: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("title_bar") val titleBar: Int?
)
