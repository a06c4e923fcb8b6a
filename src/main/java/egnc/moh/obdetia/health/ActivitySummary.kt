/*
 * Holds one activity's start time, end time, label and duration as a plain value record.
 */
package egnc.moh.obdetia.health

data class ActivitySummary(
    val startTime: Long,
    val endTime: Long,
    val activity: String,
    val duration: Long,
)
