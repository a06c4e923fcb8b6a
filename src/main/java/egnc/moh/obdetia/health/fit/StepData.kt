/*
 * Holds one span's step total with user-input ranges, which compare equal by span alone.
 */
package egnc.moh.obdetia.health.fit

data class StepData(
    val step: Int,
    val userInputStep: List<UserInputDataRange>,
    val startTime: Long,
    val endTime: Long
)
