/*
 * Holds a start and end time; nothing checks their order.
 */
package com.welvolor.core.mobile.android.health.model

data class TimeFragment(val startTime: Long, val endTime: Long) {
}
