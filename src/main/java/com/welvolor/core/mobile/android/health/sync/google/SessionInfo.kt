/*
 * Immutable record of a named session's times, end flag and optional id.
 */
package com.welvolor.core.mobile.android.health.sync.google

data class SessionInfo(
    val name: String,
    val startTime: Long,
    val endTime: Long,
    val activeTime: Long,
    val endFlag: Boolean,
    val sessionId: String = ""
)
