/*
 * Compose building blocks for the call screens. CustomButton draws a clickable box holding a text
 * label and an optional icon, and IconPosition decides whether the icon sits above, left of, right
 * of or below the text, with contentPadding as the gap. ShowButtons renders one sample
 * configuration. The dashedBorder modifier converts its dp sizes to pixels with the current
 * density and draws a dashed rounded rectangle behind the content.
 */
package com.welvolor.core.trtc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.rounded.Add
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import egnc.moh.routines.sport.ui.click

/**
 * Shared white plus icon with an empty content description, shaped to be passed as CustomButton's
 * icon parameter.
 */
internal val addIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Add, tint = Color.White, contentDescription = "")
}

@Composable
fun CustomButton(
    text: String,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color.Transparent ,
    icon: @Composable (() -> Unit)? = null,
    contentPadding: Dp = 0.dp,
    textStyle: TextStyle = TextStyle(fontSize = 16.sp),
    iconPosition: IconPosition = IconPosition.Left,

    ) {
    // Background and click come before the caller's modifier, so any padding the caller passes
    // sits inside the coloured, clickable area.
    Box(
        modifier = Modifier
            .background(backgroundColor)
            .click(onClick)
            .then(modifier),
        contentAlignment = Alignment.TopStart,
    ) {
        // Blank text shows only the icon
        if (text.trim().isEmpty()) {
            // With a null icon the box has no content and has size only if the caller's modifier
            // gives it one.
            icon?.invoke()
        } else {
            // In every branch the spacer Box is always emitted, even when icon is null, so
            // contentPadding still offsets the text.
            when (iconPosition) {
                IconPosition.Top -> {
                    Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                        icon?.invoke()
                        // Vertical layouts use height for the gap; for example, 20.dp puts 20dp
                        // between icon and text.
                        Box(modifier = Modifier.height(contentPadding))
                        Text(
                            text = text,
                            style = textStyle,
                        )

                    }
                }

                IconPosition.Left -> {

                    // The text's weight(1f) takes all remaining row width, so the icon stays at
                    // the start and textStyle's textAlign places the text within the rest.
                    Row( horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        icon?.invoke()
                        Box(modifier = Modifier.width(contentPadding))
                        Text(
                            text = text,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            style = textStyle,
                        )
                    }
                }

                IconPosition.Right -> {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // The text is placed first and takes the remaining width, which pushes the
                        // spacer and icon to the right edge.
                        Text(

                            text = text,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            style = textStyle,
                        )
                        Box(modifier = Modifier.width(contentPadding))
                        icon?.invoke()
                    }
                }

                IconPosition.Bottom -> {
                    // Uses Arrangement.Bottom where the Top branch uses Center; the two differ
                    // only when the column is taller than its children.
                    Column(verticalArrangement = Arrangement.Bottom, horizontalAlignment = Alignment.CenterHorizontally) {

                        Text(
                            text = text,
                            style = textStyle,
                        )
                        Box(modifier = Modifier.height(contentPadding))
                        icon?.invoke()
                    }
                }
            }
        }
    }
}

@Composable
fun ShowButtons(
) {
    // Sample: a call icon on the left, a 20dp gap, then "B1" centred in the remaining width.
    CustomButton(
        text = "B1",
        onClick = {
        },
        backgroundColor = Color.Transparent,
        icon =  { Icon(Icons.Filled.Call, contentDescription = null) },
        contentPadding = 20.dp,
        textStyle = TextStyle.Default.copy(textAlign = TextAlign.Center),
        iconPosition = IconPosition.Left,
    )

}


/**
 * Built with composed so the factory can read LocalDensity; the stroke width and corner radius are
 * converted from dp to pixels there.
 */
fun Modifier.dashedBorder(strokeWidth: Dp, color: Color, cornerRadiusDp: Dp = 0.dp) = composed(
    factory = {

        val density = LocalDensity.current
        val strokeWidthPx = with(density) { strokeWidth.toPx() }
        val cornerRadiusPx = with(density) { cornerRadiusDp.toPx() }

        this.then(
            Modifier.drawWithCache {
                onDrawBehind {
                    // The dash pattern is 10px on, 10px off, starting at phase 0; these are
                    // pixels, not dp, so dash length does not scale with screen density.
                    val pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(10f, 10f),
                        0f
                    )
                    // The rectangle covers the node's full size and the stroke is centred on its
                    // edge, so half the stroke width falls outside the bounds; onDrawBehind paints
                    // it under the content.
                    drawRoundRect(
                        color = color, style = Stroke(
                            width = strokeWidthPx,
                            pathEffect = pathEffect,
                        ), cornerRadius = CornerRadius(cornerRadiusPx)
                    )
                }
            })
    }
)
