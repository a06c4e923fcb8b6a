/*
 * Defines three plain states for answering a call, with no data attached.
 */
package com.welvolor.core.trtcroom.callin

enum class AnswerState {
    Answering,
    Answered,
    Hangup,
}
