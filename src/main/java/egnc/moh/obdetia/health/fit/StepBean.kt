/*
 * Immutable pairing of a measured step count and user-entered steps over one time span.
 */
package egnc.moh.obdetia.health.fit

data class StepBean(val step: Int, val userInputStep: Int, val startTime: Long, val endTime: Long)
