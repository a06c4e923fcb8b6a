/*
 * Holds a session's name, start and end times, active time and end flag.
 */
package egnc.moh.obdetia.health.fit

data class SessionInfo(
    val name: String,
    val startTime: Long,
    val endTime: Long,
    val activeTime: Long,
    val endFlag: Boolean,
    val sessionId: String = ""
)
