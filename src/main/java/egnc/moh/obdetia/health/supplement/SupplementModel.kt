package egnc.moh.obdetia.health.supplement

import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit

class SupplementModel {
    @SerializedName("jobId")
    var jobId: String? = null

    @SerializedName("startDate")
    var startDate: String? = null

    @SerializedName("endDate")
    var endDate: String? = null

    @SerializedName("dataType")
    var dataType: String? = null

    /**
     * Null fields appear as "null", e.g. jobId "a", dataType "steps", no dates gives
     * "a-null-null-steps".
     */
    fun getUniqueId() = "$jobId-$startDate-$endDate-$dataType"

    /**
     * Returns 0L when startDate is null, blank or not parseable by sdf.
     */
    fun getStartTime(): Long {
        return startDate?.let {
            if (it.trim().isNotEmpty()) {
                try {
                    sdf.parse(startDate).time
                } catch (any: Exception) {
                    0L
                }
            } else {
                0L
            }
        } ?: 0L
    }

    fun getEndTime(): Long {
        return endDate?.let {
            if (it.trim().isNotEmpty()) {
                try {
                    // Parsed endDate plus 86,400,000 - 1 ms, so the range covers the whole end
                    // day.
                    sdf.parse(endDate).time + TimeUnit.DAYS.toMillis(1) - 1
                } catch (any: Exception) {
                    0L
                }
            } else {
                0L
            }
        } ?: 0L
    }

    /**
     * Matching uses contains, so one dataType can match more than one kind.
     */
    fun isStepJob(): Boolean = dataType?.contains("steps") == true
    fun isWeightJob(): Boolean = dataType?.contains("weight") == true
    fun isActivityJob(): Boolean = dataType?.contains("activity") == true
    fun isSleepJob(): Boolean = dataType?.contains("sleep") == true
}
