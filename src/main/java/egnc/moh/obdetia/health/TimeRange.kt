/*
 * Holds one timed span in epoch milliseconds whose end stays null while it is still running.
 */
package egnc.moh.obdetia.health

internal class TimeRange {
    var starTime: Long?
    var endTime: Long?

    constructor() {
        starTime = null
        endTime = null
    }

    constructor(starTime: Long?, endTime: Long?) {
        this.starTime = starTime
        this.endTime = endTime
    }

    fun getDuration(): Long {
        // No start gives 0; no end measures up to now.
        if (starTime == null) return 0
        return (endTime ?: System.currentTimeMillis()) - starTime!!
    }
}
