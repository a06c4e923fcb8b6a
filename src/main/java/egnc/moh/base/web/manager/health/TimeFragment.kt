/*
 * Holds a start and end time as Long values, with value-based equality and copy from the data
 * class.
 */
package egnc.moh.base.web.manager.health

data class TimeFragment(
    val startTime: Long,
    val endTime: Long
)
