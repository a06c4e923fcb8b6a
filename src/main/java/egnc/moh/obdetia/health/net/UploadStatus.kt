/*
 * Gson-mapped result of the upload-status, full-upload and supplement endpoints; every field is
 * nullable, so a missing JSON key leaves the field null.
 */
package egnc.moh.obdetia.health.net

import com.google.gson.annotations.SerializedName
import egnc.moh.obdetia.health.model.HealthDataResponse
import egnc.moh.obdetia.health.supplement.SupplementModel

/**
 * Only lastUploadTs and supplementUploadCtrl are read-only; the other fields can be reassigned
 * after parsing.
 */
data class UploadStatus(
    @SerializedName("lastUploadTs")
    val lastUploadTs: Long?,
    @SerializedName("lastDataTs")
    var lastDataTs: Long?,
    @SerializedName("lastActivityTs")
    var lastActivityTs: Long?,
    @SerializedName("healthDataCtrl")
    var healthDataCtrl: List<HealthDataResponse>?,
    @SerializedName("uploadSuccessFlag")
    var uploadSuccessFlag: Boolean?,
    @SerializedName("errMsg")
    var errMsg: String?,
    @SerializedName("supplementUploadCtrl")
    val supplementUploadCtrl: SupplementModel?,
)
