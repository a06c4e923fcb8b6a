/*
 * Milliseconds elapsed since the start, up to the end or now; zero without a start.
 */
package com.welvolor.core.mobile.android.health.newtrack.delegate

class TimeRange(var starTime: Long? = null, var endTime: Long? = null) {
    val duration get() = if (starTime == null) 0L else (endTime ?: System.currentTimeMillis()) - starTime!!
}
