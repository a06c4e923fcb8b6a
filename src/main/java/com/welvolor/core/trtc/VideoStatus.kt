/*
 * Pairs each of the two constants with the status string it carries.
 */
package com.welvolor.core.trtc

enum class VideoStatus(val status: String) {
    finish("FINISH"),
    start("CALL_STARTED")
}
