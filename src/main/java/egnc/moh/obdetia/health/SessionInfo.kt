/*
 * Immutable record of one exercise session's times, end flag and optional id.
 */
package egnc.moh.obdetia.health

data class SessionInfo(
    val name: String,
    val startTime: Long,
    val endTime: Long,
    val activeTime: Long, //运动时长
    val endFlag: Boolean, //是否结束
    val sessionId: String = ""
)
