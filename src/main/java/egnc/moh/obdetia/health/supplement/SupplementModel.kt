/*
 * Holds one supplement job as read by Gson and derives from it a key, a time window and the job
 * kind. Both dates are parsed with the shared sdf into epoch milliseconds covering whole days. A
 * missing, blank or unparsable date gives 0.
 */
package egnc.moh.obdetia.health.supplement

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

/** Day format of the job dates ("yyyy-MM-dd"), shared by the supplement readers. */
internal val sdf = SimpleDateFormat("yyyy-MM-dd")

class SupplementModel {
    @SerializedName("jobId")
    var jobId: String? = null

    @SerializedName("startDate")
    var startDate: String? = null

    @SerializedName("endDate")
    var endDate: String? = null

    @SerializedName("dataType")
    var dataType: String? = null

    // A null field appears as "null" in the key; jobs with the same four values share one key.
    val uniqueId: String
        get() = "$jobId-$startDate-$endDate-$dataType"

    val startTime: Long
        get() = startDate?.let {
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

    val endTime: Long
        get() = endDate?.let {
            if (it.trim().isNotEmpty()) {
                try {
                    // Ends the window at the last millisecond of endDate's day: a day starting at
                    // t ms ends at t + 86,400,000 − 1.
                    sdf.parse(endDate).time + TimeUnit.DAYS.toMillis(1) - 1
                } catch (any: Exception) {
                    0L
                }
            } else {
                0L
            }
        } ?: 0L

    // These flags test by substring, so more than one can be true for the same dataType.
    val isStepJob: Boolean get() = dataType?.contains("steps") == true
    val isWeightJob: Boolean get() = dataType?.contains("weight") == true
    val isActivityJob: Boolean get() = dataType?.contains("activity") == true
    val isSleepJob: Boolean get() = dataType?.contains("sleep") == true
}
