/*
 * Describes a named session by its time span, active time and end flag, and tests whether one span
 * encloses another.
 */
package com.welvolor.core.mobile.android.health.model

data class SessionData(
    val name: String,
    val startTime: Long,
    val endTime: Long,
    val activeTime: Long,
    val endFlag: Boolean
) {
    /**
     * Bounds are inclusive, so two equal spans each contain the other.
     */
    fun contain(another: SessionData): Boolean {
        return this.startTime <= another.startTime && this.endTime >= another.endTime
    }
}
