/*
 * Holds the status strings of an activity track, and @JvmField exposes each one to Java as a
 * static field.
 */
package egnc.moh.obdetia.health.model

object ActivityTrackStatus {
    /**
     * 暂停
     */
    @JvmField
    val pause = "pause"
    /**
     * 进行中
     */
    @JvmField
    val ongoing = "ongoing"
    /**
     * 结束
     */
    @JvmField
    val end = "end"
    /**
     * 完成
     */
    @JvmField
    val complete = "complete"

    /**
     * 取消
     */
    @JvmField
    val abort = "abort"
}
