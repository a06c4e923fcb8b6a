/*
 * Holds the body passed to HealthProvider.supplement for one job: its id, date range and read
 * data.
 */
package egnc.moh.obdetia.health.supplement

import com.google.gson.annotations.SerializedName

data class SupplementRequest(
    @SerializedName("jobId")
    var jobId: String?,
    @SerializedName("startDate")
    var startDate: String?,
    @SerializedName("endDate")
    var endDate: String?,
    @SerializedName("data")
    var data: SupplementRequestData?
)
