/*
 * Carries log upload limits parsed by Gson; each field stays null when its key is missing.
 */
package egnc.moh.base.compat

import com.google.gson.annotations.SerializedName

data class LogFileUploadConfig(
    @SerializedName("timeoutInterval") val timeoutInterval: Int?,
    @SerializedName("maxFilesCount") val maxFilesCount: Int?,
    @SerializedName("maxFileSize") val maxFileSize: Int?
)
