/*
 * Bundles nullable step, weight and activity lists into one request body for Gson.
 */
package egnc.moh.obdetia.health.supplement

import com.google.gson.annotations.SerializedName
import egnc.moh.obdetia.health.model.ActivityTrace
import egnc.moh.obdetia.health.model.WeightBean

data class SupplementRequestData(
    @SerializedName("stepList")
    var stepList: List<StepModel>?,
    @SerializedName("healthDataList")
    var healthDataList: List<WeightBean>?,
    @SerializedName("activityList")
    var activityList: List<ActivityTrace>?
)
