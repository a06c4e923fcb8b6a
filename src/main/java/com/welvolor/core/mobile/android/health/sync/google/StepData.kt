/*
 * Immutable record of a step count, its user-entered ranges and time span.
 */
package com.welvolor.core.mobile.android.health.sync.google

data class StepData(
    val step: Int,
    val userInputStep: List<UserInputDataRange>,
    val startTime: Long,
    val endTime: Long
)
