/*
 * An immutable pair of start and end timestamps for a span.
 */
package egnc.moh.obdetia.health

data class TimeFragment(val startTime:Long,val endTime:Long)
