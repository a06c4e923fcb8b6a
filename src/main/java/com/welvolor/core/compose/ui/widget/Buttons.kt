/*
 * Provides clickable button composables and a dashed-border modifier. CustomButton draws a
 * coloured Box that chains click(onClick), then places an optional icon beside, above or below the
 * text according to IconPosition, with a spacer of contentPadding between them. BorderButton
 * builds a rounded background and border modifier and passes it to CustomButton with a transparent
 * background. dashedBorder converts dp to pixels using the density of the current composition,
 * then draws a dashed rounded rectangle behind the content.
 */
package com.welvolor.core.compose.ui.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welvolor.core.compose.ui.click

@Composable
fun CustomButton(
    text: String,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    backgroundColor: Color = Color.Transparent,
    icon: @Composable (() -> Unit)? = null,
    contentPadding: Dp = 0.dp,
    textStyle: TextStyle = TextStyle(fontSize = 16.sp),
    iconPosition: IconPosition = IconPosition.Left
) {
    // Background and click come before the caller's modifier, so any padding the caller supplies
    // sits inside the coloured, clickable area.
    Box(
        modifier = Modifier
            .background(backgroundColor)
            .click(onClick)
            .then(modifier),
        contentAlignment = contentAlignment
    ) {
        // Blank or whitespace-only text, such as "  ", shows only the icon and no spacer. Box is
        // inline, so this return ends CustomButton itself.
        if (text.trim().isEmpty()) {
            icon?.invoke()
            return
        }
        when (iconPosition) {
            IconPosition.Top -> {
                Column(
                    modifier = Modifier.fillMaxHeight().fillMaxWidth(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    icon?.invoke()
                    // The spacer takes no space with the default contentPadding of 0.dp.
                    Box(modifier = Modifier.height(contentPadding))
                    Text(text = text, style = textStyle)
                }
            }
            IconPosition.Left -> {
                Row(modifier = Modifier.fillMaxHeight().fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    icon?.invoke()
                    Box(modifier = Modifier.width(contentPadding))
                    // weight(1f) gives the text all the width left after the icon and spacer,
                    // which keeps the icon at the start.
                    Text(
                        text = text,
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        style = textStyle
                    )
                }
            }
            IconPosition.Right -> {
                Row(modifier = Modifier.fillMaxHeight().fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The text takes the remaining width, which pushes the icon to the right edge.
                    Text(
                        text = text,
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        style = textStyle
                    )
                    Box(modifier = Modifier.width(contentPadding))
                    icon?.invoke()
                }
            }
            IconPosition.Bottom -> {
                // Bottom arrangement packs the text and icon against the bottom, while the Top
                // case centres them vertically.
                Column(
                    modifier = Modifier.fillMaxHeight().fillMaxWidth(),
                    verticalArrangement = Arrangement.Bottom,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(text = text, style = textStyle)
                    Box(modifier = Modifier.height(contentPadding))
                    icon?.invoke()
                }
            }
        }
    }
}

@Composable
fun BorderButton(
    text: String,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    borderColor: Color = Color.White,
    borderWidth: Dp = 0.dp,
    cornerRadiusDp: Dp = 8.dp,
    backgroundColor: Color = Color.Transparent,
    backgroundRadiusDp: Dp = 8.dp,
    icon: @Composable (() -> Unit)? = null,
    contentPadding: Dp = 0.dp,
    textStyle: TextStyle = TextStyle(fontSize = 16.sp),
    iconPosition: IconPosition = IconPosition.Left
) {
    // The caller's modifier comes first, so padding it contains lies outside the rounded
    // background and border. Background and border radii are set separately, so different values
    // give mismatched corners.
    val borderModifier = Modifier
        .then(modifier)
        .background(backgroundColor, RoundedCornerShape(backgroundRadiusDp))
        .border(borderWidth, borderColor, RoundedCornerShape(cornerRadiusDp))
    // CustomButton gets a transparent background so that its rectangular background does not paint
    // over the rounded corners drawn here.
    CustomButton(
        text = text,
        onClick = onClick,
        modifier = borderModifier,
        contentAlignment = contentAlignment,
        backgroundColor = Color.Transparent,
        icon = icon,
        contentPadding = contentPadding,
        textStyle = textStyle,
        iconPosition = iconPosition
    )
}

/**
 * composed is needed because the factory reads LocalDensity.current and calls remember, and both
 * need a composition.
 */
fun Modifier.dashedBorder(strokeWidth: Dp, color: Color, cornerRadiusDp: Dp = 0.dp): Modifier {
    return composed(
        factory = {
            val density = LocalDensity.current
            val strokeWidthPx = density.run { strokeWidth.toPx() }
            val cornerRadiusPx = density.run { cornerRadiusDp.toPx() }

            this.then( // APPLY DASHED BORDER.
                Modifier.drawWithCache( // PROVIDES CACHE FOR CONTENT. RETURNS DRAW RESULT.
                    remember<CacheDrawScope.() -> DrawResult>(strokeWidthPx, cornerRadiusPx, color) {
                        {
                            // The remembered lambda is rebuilt only when the stroke width, corner
                            // radius or colour changes. onDrawBehind draws it under the element's
                            // content.
                            onDrawBehind {
                                // The dash pattern is 10 on and 10 off in pixels, not dp, starting
                                // at phase 0, so dashes look shorter on denser screens.
                                val stroke = Stroke(
                                    width = strokeWidthPx, // STROKE WIDTH IN PIXELS.
                                    pathEffect = PathEffect.dashPathEffect(
                                        floatArrayOf(10f, 10f),
                                        0f
                                    ),
                                )

                                // The rectangle uses the full draw size, and the stroke is centred
                                // on its edges, so half of the stroke width falls outside the
                                // bounds.
                                drawRoundRect(
                                    color = color,
                                    style = stroke,
                                    cornerRadius = CornerRadius(cornerRadiusPx)
                                )
                            }
                        }
                    }
                )
            )
        }
    )
}
