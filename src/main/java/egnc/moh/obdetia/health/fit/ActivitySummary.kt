/*
 * Holds one activity's name with its start time, end time and duration.
 */
package egnc.moh.obdetia.health.fit

data class ActivitySummary(
    val startTime: Long,
    val endTime: Long,
    val activity: String,
    val duration: Long)
