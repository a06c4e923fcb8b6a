/*
 * Lays out an incoming-call button row, with hang-up pinned left and answer pinned right. Each
 * button is an IconButton with its own drawable, and it receives the row's label and click
 * callback unchanged.
 */
package com.welvolor.core.trtcroom.callin.widget

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welvolor.core.trtc.widget.IconButton
import com.tencent.liteav.demo.trtc.R

@Composable
fun CallInButtonLayoutPush(
    hangup: () -> Unit = {},
    answer: () -> Unit = {},
    answerText: String = "",
    hangupText: String = "",
) {
    // Padding comes before fillMaxWidth, so the row fills the width left after a 68dp inset on
    // each side.
    Box(
        modifier = Modifier
            .padding(horizontal = 68.dp)
            .fillMaxWidth()
    ) {
        // Each button sits in its own aligned Box, so the two ends are placed independently of
        // each other.
        Box(modifier = Modifier.align(Alignment.CenterStart)) {
            HandUpButtonPush(onClick = hangup, label = hangupText)
        }
        Box(modifier = Modifier.align(Alignment.CenterEnd)) {
            AnswerButtonPush(onClick = answer, label = answerText)
        }
    }
}

@Composable
fun HandUpButtonPush(onClick: () -> Unit = {}, label: String = "") {
    IconButton(
        id = R.drawable.hangup,
        text = label,
        onClick = onClick
    )
}

@Composable
fun AnswerButtonPush(onClick: () -> Unit = {}, label: String = "") {
    IconButton(
        id = R.drawable.answer,
        text = label,
        onClick = onClick
    )
}
