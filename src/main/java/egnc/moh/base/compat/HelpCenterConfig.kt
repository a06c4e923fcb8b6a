package egnc.moh.base.compat

import com.google.gson.annotations.SerializedName

/**
 * 帮助中心配置bean类
 */
data class HelpCenterConfig(
    @SerializedName("login") val login: HelpCenterConfigBean?,
    @SerializedName("me") val me: HelpCenterConfigBean?
)
