/*
 * Builds the body of a rounded dialog card: an optional title, a message and a bottom row of
 * pill-shaped buttons, all styled from ThemeUIStyle colours and one Lato font family. The cancel
 * button and its gap are drawn only when cancelText has text, while the confirm button is always
 * drawn. Each button hands its tap to the matching caller lambda, so any dismissal is left to the
 * caller.
 */
package egnc.moh.routines.sport.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A null or empty cancelText removes the cancel button. A null sureText or message still renders
 * its element, but with empty text.
 */
@Composable
fun DialogContent(
    cancelText: String? = "Cancel",
    cancelClick: () -> Unit = {},
    sureText: String? = "OK",
    sureClick: () -> Unit = {},
    title: String? = null,
    message: String? = null
) {
    // The same family is passed to every Text below, and each Text sets its own weight: 700 for
    // the title and cancel label, 500 for the message and confirm label.
    val fontFamily = FontFamily(Font(R.font.lato_regular))
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                ThemeUIStyle.color.neutral100,
                RoundedCornerShape(16.dp)
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The title and its 16dp spacer are skipped together when the title is null or empty, so
        // the message then sits directly under the card's top padding.
        if (!title.isNullOrEmpty()) {
            Text(
                title,
                color = ThemeUIStyle.color.onSurfaceColor,
                fontSize = 20.sp,
                fontWeight = FontWeight(700),
                fontFamily = fontFamily,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp
            )
            Spacer(modifier = Modifier.height(16.dp))
        }
        // The message is always rendered, even when null, so the 16dp gap above the buttons is
        // kept in every case.
        Text(
            message ?: "",
            color = ThemeUIStyle.color.onSurfaceColor,
            fontSize = 14.sp,
            fontWeight = FontWeight(500),
            fontFamily = fontFamily,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp
        )
        Spacer(modifier = Modifier.height(16.dp))
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // Both buttons are weighted 1f, so the Start arrangement has no visible effect. With
            // cancel shown in a 300dp row, each button gets (300 - 24) / 2 = 138dp. Without it,
            // confirm takes the full width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                if (!cancelText.isNullOrEmpty()) {
                    // Both colour stops of the border gradient are the same outline colour, so the
                    // stroke looks uniform whatever the offsets are.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(32.dp)
                            .border(
                                1.dp,
                                brush = Brush.linearGradient(
                                    colorStops = arrayOf(
                                        0.0f to ThemeUIStyle.color.outlineColor,
                                        1.0f to ThemeUIStyle.color.outlineColor
                                    ),
                                    start = Offset(0f, 50f),
                                    end = Offset(0f, 100f)
                                ),
                                shape = RoundedCornerShape(48.dp)
                            )
                            .background(
                                ThemeUIStyle.color.onSecondaryColor,
                                shape = RoundedCornerShape(48.dp)
                            )
                            .click {
                                cancelClick()
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            cancelText,
                            color = ThemeUIStyle.color.primary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight(700),
                            fontFamily = fontFamily,
                            textAlign = TextAlign.Center
                        )
                    }
                    // The 24dp gap is inside the condition, so it disappears along with the cancel
                    // button.
                    Box(modifier = Modifier.width(24.dp))
                }
                // The confirm button is always present, even when sureText is null or empty.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(32.dp)
                        .background(
                            ThemeUIStyle.color.primary,
                            shape = RoundedCornerShape(48.dp)
                        )
                        .click {
                            sureClick()
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The confirm label uses neutral100, the card's background colour, so it reads
                    // against the primary-coloured fill.
                    Text(
                        sureText ?: "",
                        color = ThemeUIStyle.color.neutral100,
                        fontSize = 14.sp,
                        fontWeight = FontWeight(500),
                        fontFamily = fontFamily,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
