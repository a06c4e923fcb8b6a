/*
 * Measures a time span in milliseconds; an open span runs up to now, and a missing start gives 0.
 */
package com.welvolor.core.mobile.android.health.delegate

/**
 * 时间段
 */
class TimeRange(var starTime: Long? = null, var endTime: Long? = null) {
    fun getDuration(): Long {
        starTime ?: return 0
        if (endTime == null) {
            return System.currentTimeMillis() - starTime!!
        }
        return endTime!! - starTime!!
    }
}
