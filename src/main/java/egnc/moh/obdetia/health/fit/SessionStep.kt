/*
 * Mutable record of one time span's step count, user-entered steps and session id.
 */
package egnc.moh.obdetia.health.fit

data class SessionStep(var startTime: Long, var endTime: Long, var stepCount: Int, var stepUser: Int, var sessionId: String)
