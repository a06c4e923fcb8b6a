/*
 * Draws a modal single-button dialog in Jetpack Compose, plus two preset versions that fill it
 * with localized text. SingleButtonDialog stacks a title, a message, a thin divider and a tappable
 * button row inside a fixed-width white rounded card. Both presets read their strings from
 * IVideoProvider.videoProvider and pass the caller's callback through as the button action. When
 * no provider is set, the presets fall back to empty strings. The dialog never closes itself, so
 * it stays on screen until the caller stops composing it.
 */
package com.welvolor.core.trtc.widget

import android.text.TextUtils
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.welvolor.core.trtc.net.IVideoProvider
import com.tencent.liteav.demo.trtc.R
import egnc.moh.routines.sport.ui.click

@Composable
fun SingleButtonDialog(
    title : String = "",
    message:String = "",
    sureButtonText: String="",
    sure: () -> Unit = {}
) {
    // The empty onDismissRequest means an outside tap or a back press does nothing, so the button
    // callback is the only route the caller gets for closing the dialog.
    Dialog(onDismissRequest = {}) {
        // A disabled handler intercepts nothing, so back presses still reach the dialog window,
        // and its empty onDismissRequest ignores them.
        BackHandler(enabled = false) { }
        // The shadow comes before the background, so it is drawn around the 259dp card. The 18dp
        // top padding comes after the background, so it insets the content inside the white area
        // instead of adding space outside it.
        Box(
            Modifier
                .shadow(
                    elevation = 20.dp,
                    ambientColor = Color(0x1a000000),
                    spotColor = Color(0x1a000000),
                )
                .width(259.dp)
                .background(
                    color = Color(0xFFFFFFFF),
                    shape = RoundedCornerShape(16.dp)
                ).padding(top = 18.dp),
        ) {

            Column(modifier = Modifier ) {
                Text(
                    modifier = Modifier
                        .padding(
                            horizontal = 17.dp,
                        )
                        .fillMaxWidth(),
                    text = title,
                    style = TextStyle(
                        color = Color(0xFF272829),
                        fontSize = 16.sp,
                        fontWeight = FontWeight(600),
                        fontFamily = FontFamily(Font(R.font.lato_regular)),
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp,
                    )
                )
                // Both paddings act as outer insets, so the message sits 28dp below the title and
                // 17dp from each side.
                Text(
                    modifier = Modifier
                        .padding(horizontal = 17.dp)
                        .padding(top = 28.dp)
                        .fillMaxWidth(),
                    text = message,
                    style = TextStyle(
                        color = Color(0xFF272829),
                        fontSize = 14.sp,
                        fontWeight = FontWeight(500),
                        fontFamily = FontFamily(Font(R.font.lato_regular)),
                        textAlign = TextAlign.Center,
                        lineHeight = 16.sp,
                    )
                )
                // The padding comes before the size and background, so the 36dp gap above the line
                // stays transparent and only a 1dp strip is coloured. Its 259dp width matches the
                // card, which has no horizontal padding, so the line runs edge to edge.
                Box(
                    modifier = Modifier
                        .padding(
                            top = 36.dp,
                        )
                        .size(width = 259.dp, height = 1.dp)
                        .background(
                            color = Color(0x99B4B4B4)
                        ),
                )

                // The whole full-width, 43dp-high row is the tap target, not just the centred
                // label.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(43.dp)
                        .click(sure)) {
                    Text(
                        modifier = Modifier.align(Alignment.Center),
                        text = sureButtonText,
                        style = TextStyle(
                            color = Color(0xFF2283E6),
                            fontSize = 16.sp,
                            fontWeight = FontWeight(600),
                            fontFamily = FontFamily(Font(R.font.lato_regular)),
                            textAlign = TextAlign.Center,
                            lineHeight = 18.sp,
                        )
                    )
                }
            }
        }
    }
}

@Composable
fun ShowPermissionDeniedDialog( onClick: () -> Unit = {}) {
    // All three strings and the callback come from the caller's context, so this preset only
    // supplies permission-denied resource keys.
    SingleButtonDialog(
        title = IVideoProvider.videoProvider?.getString(R.string.trtc_permission_denied_title) ?: "",
        message = IVideoProvider.videoProvider?.getString(R.string.trtc_permission_denied_message) ?: "",
        sureButtonText =IVideoProvider.videoProvider?.getString(R.string.trtc_permission_denied_sure) ?: "",
        sure =onClick
    )
}

@Composable
fun ShowHCPCallEndDialog(message: String="", onClick: () -> Unit = {}) {
    // The default call-end message is used only when message is empty. For example, "" shows the
    // trtc_call_end_message resource, while any non-empty text is shown unchanged.
    SingleButtonDialog(
        title = IVideoProvider.videoProvider?.getString(R.string.trtc_call_end_title) ?: "",
        message = if (TextUtils.isEmpty(message)) IVideoProvider.videoProvider?.getString(R.string.trtc_call_end_message) ?: "" else message,
        sureButtonText =IVideoProvider.videoProvider?.getString(R.string.trtc_call_end_sure) ?: "",
        sure =onClick
    )
}
