/*
 * Names as constants the status strings an activity track can carry.
 */
package com.welvolor.core.mobile.android.health.model

object ActivityTrackStatus {
    const val pause = "pause"
    const val ongoing = "ongoing"
    const val end = "end"
    const val complete = "complete"
    const val abort = "abort"
}
