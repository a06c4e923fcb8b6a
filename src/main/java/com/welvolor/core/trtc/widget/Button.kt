/*
 * Builds the Compose call-control buttons for a video call screen: a generic button with its icon
 * above its label, preset hang-up, answer and camera buttons, and two layouts that position them.
 * Button labels come from IVideoProvider's string lookup, which can be null. The layouts only
 * place buttons and pass the caller's click lambdas straight through.
 */
package com.welvolor.core.trtc.widget

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvolor.core.trtc.net.IVideoProvider
import com.welvolor.core.trtc.ui.CustomButton
import com.welvolor.core.trtc.ui.IconPosition
import com.tencent.liteav.demo.trtc.R

@Composable
fun IconButton(
    @DrawableRes id: Int,
    drawableSize: Dp = 60.dp,
    text: String, onClick: () -> Unit = {},
    style: TextStyle? = null
) {
    // When style is null, the label falls back to white 14 sp text at weight 700 in the
    // lato_regular font, which comes from another module's resources.
    CustomButton(
        text = text,
        onClick = onClick,
        iconPosition = IconPosition.Top,
        icon = {
            Image(
                painter = painterResource(id),
                contentDescription = "",
                modifier = Modifier
                    .size(drawableSize)
            )
        },
        contentPadding = 18.dp,
        textStyle = style ?: TextStyle(
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight(700), fontFamily = FontFamily(
                Font(
                    egnc.moh.routines.sport.ui.R.font.lato_regular
                )
            ),
        )
    )
}

/**
 * The label falls back to an empty string when getVideoProvider() returns null or the lookup
 * yields null, so the icon still shows without text.
 */
@Composable
fun HandUpButton(onClick: () -> Unit = {}) =
    IconButton(
        id = R.drawable.hangup,
        text = IVideoProvider.getVideoProvider()?.getString(R.string.trtc_hang_up)
            ?: "",
        onClick = onClick
    )

@Composable
fun AnswerButton(onClick: () -> Unit = {}) = IconButton(
    id = R.drawable.answer,
    text = IVideoProvider.getVideoProvider()?.getString(R.string.trtc_answer)
        ?: "",
    onClick = onClick
)

/**
 * This button is icon-only because its text is fixed to an empty string.
 */
@Composable
fun CameraButton(onClick: () -> Unit = {}) = IconButton(
    id = R.drawable.camera,
    text = "",
    onClick = onClick
)


/**
 * Within 68 dp side insets, hang-up is pinned to the left edge and answer to the right edge, both
 * centred vertically.
 */
@Composable
fun CallInButtonLayout(
    hangup: () -> Unit = {},
    answer: () -> Unit = {}
) {
    Box(modifier = Modifier
        .padding(horizontal = 68.dp)
        .fillMaxWidth()) {
        Box(
            modifier = Modifier.Companion
                .align(Alignment.CenterStart),
        ) {
            HandUpButton(hangup)
        }
        Box(
            modifier = Modifier.Companion
                .align(Alignment.CenterEnd),
        ) {
            AnswerButton(answer)
        }
    }
}

/**
 * Both buttons align to the top, so icons of equal size line up. Hang-up is centred horizontally,
 * and the camera switch sits at the right edge inside 28 dp insets.
 */
@Composable
fun VideoButtonLayout(
    hangup: () -> Unit = {},
    switchCamera: () -> Unit = {}
) {
    Box(
        modifier = Modifier
            .padding(horizontal = 28.dp)
            .fillMaxWidth()
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
        ) {
            HandUpButton(hangup)
        }
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
        ) {
            CameraButton(switchCamera)
        }
    }
}
