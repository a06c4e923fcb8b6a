/*
 * A time range carrying a step count, printed in logs with both readable dates and raw
 * milliseconds.
 */
package egnc.moh.obdetia.health

import java.util.Date

data class UserInputDataRange(var startTime: Long, var endTime: Long, var userInputStep: Int){
    /**
     * Equality and hashCode use only start and end, so ranges that differ only in userInputStep
     * are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null && other is UserInputDataRange){
            return other.startTime == this.startTime && other.endTime == this.endTime
        }
        return super.equals(other)
    }

    override fun hashCode(): Int {
        return 31 * startTime.hashCode() + endTime.hashCode()
    }

    override fun toString(): String {
        return "(${Date(startTime)}(${startTime}) - ${Date(endTime)}(${endTime})) = $userInputStep"
    }
}
