package egnc.moh.obdetia.health.fit

import java.util.Date

/**
 * startTime and endTime are mutable but drive hashCode, so changing them while held in a hash set
 * or map key loses the entry.
 */
data class UserInputDataRange(var startTime: Long, var endTime: Long, var userInputStep: Int) {
    // Two ranges are equal when they cover the same time span, whatever the step count.
    override fun equals(other: Any?): Boolean {
        return if (other != null && other is UserInputDataRange) {
            other.startTime == startTime && other.endTime == endTime
        } else super.equals(other)
    }

    override fun toString(): String {
        return "(${Date(startTime)}($startTime) - ${Date(endTime)}($endTime)) = $userInputStep"
    }

    /**
     * Leaves out userInputStep so that ranges equal by time span also hash equally.
     */
    override fun hashCode(): Int {
        var result = startTime.hashCode()
        result = 31 * result + endTime.hashCode()
        return result
    }
}
