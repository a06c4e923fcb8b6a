/*
 * Holds a start and end time in epoch milliseconds with a user-entered step count, and is keyed by
 * the time range alone.
 */
package com.welvolor.core.mobile.android.health.sync.google

import java.util.Date

data class UserInputDataRange(
    var startTime: Long,
    var endTime: Long,
    var userInputStep: Int
) {
    override fun equals(other: Any?): Boolean {
        if (other != null && (other is UserInputDataRange)) {
            // userInputStep is ignored, so (0, 100, 5) equals (0, 100, 9); hashCode mixes only the
            // same two fields so the two stay consistent.
            return other.startTime == this.startTime && other.endTime == this.endTime
        }
        return super.equals(other)
    }

    override fun toString(): String {
        return "(${Date(this.startTime)}(${this.startTime}) - ${Date(this.endTime)}(${this.endTime})) = ${this.userInputStep}"
    }

    override fun hashCode(): Int {
        var result = startTime.hashCode()
        result = 31 * result + endTime.hashCode()
        return result
    }
}
