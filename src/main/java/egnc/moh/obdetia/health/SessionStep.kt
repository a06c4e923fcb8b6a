/*
 * Mutable record of a step count over a start/end time range, tagged with a session id.
 */
package egnc.moh.obdetia.health

data class SessionStep(
    var startTime: Long,
    var endTime: Long,
    var stepCount: Int,
    var stepUser: Int,
    var sessionId: String,
)
