package egnc.moh.routines.sport.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Simple border config data class
 *
 * @param strokeWidth border width, unit is DP
 * @param color border color
 */
data class Border(val strokeWidth: Dp, val color: Color)
