package egnc.moh.routines.sport.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Simple border config data class
 *
 * @param strokeWidth border width, unit is DP
 * @param color border color
 */
data class Border(val strokeWidth: Dp, val color: Color)

/**
 * Draws only the given edges, each as a line of its own width and colour inside the bounds.
 */
fun Modifier.border(start: Border? = null, top: Border? = null, end: Border? = null, bottom: Border? = null): Modifier =
    drawBehind {
        start?.let { val w = it.strokeWidth.toPx(); drawLine(it.color, Offset(w / 2, 0f), Offset(w / 2, size.height), w) }
        top?.let { val w = it.strokeWidth.toPx(); drawLine(it.color, Offset(0f, w / 2), Offset(size.width, w / 2), w) }
        end?.let { val w = it.strokeWidth.toPx(); drawLine(it.color, Offset(size.width - w / 2, 0f), Offset(size.width - w / 2, size.height), w) }
        bottom?.let { val w = it.strokeWidth.toPx(); drawLine(it.color, Offset(0f, size.height - w / 2), Offset(size.width, size.height - w / 2), w) }
    }
