/*
 * Holds the sync state returned by the upload endpoints. Every field is nullable, so keys absent
 * from the JSON stay null.
 */
package com.welvolor.core.mobile.android.health.net

import com.google.gson.annotations.SerializedName

data class UploadStatus(
    @SerializedName("syncEnabled") val syncEnabled: Boolean?,
    @SerializedName("lastUploadTs") val lastUploadTs: Long?,
    @SerializedName("lastDataTs") val lastDataTs: Long?,
    @SerializedName("lastSleepTs") val lastSleepTs: Long?,
    @SerializedName("lastActivityTs") var lastActivityTs: Long?
)
