/*
 * Gson-mapped response of the weight upload, holding only the healthDataCtrl list.
 */
package egnc.moh.obdetia.health.net

import com.google.gson.annotations.SerializedName
import egnc.moh.obdetia.health.model.HealthDataResponse

data class UploadWeightRes(
    @SerializedName("healthDataCtrl")
    var healthDataCtrl: List<HealthDataResponse>?,
)
