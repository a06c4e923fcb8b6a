/*
 * Immutable start and end pair of Long times, with no ordering check between them.
 */
package egnc.moh.obdetia.health.fit

data class TimeFragment(val startTime: Long, val endTime: Long)
