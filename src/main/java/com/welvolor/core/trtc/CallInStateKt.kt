/*
 * Looks up a VideoStatus by its status string; null when nothing matches.
 */
@file:JvmName("CallInStateKt")

package com.welvolor.core.trtc

fun String.videoStatus(): VideoStatus? {
    for (item in VideoStatus.entries) {
        if (item.status == this) {
            return item
        }
    }
    return null
}
