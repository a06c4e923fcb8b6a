/*
 * Groups the theme's colours as read-only properties with fixed values, so every instance yields
 * identical colours.
 */
package egnc.moh.routines.sport.ui

import androidx.compose.ui.graphics.Color

class ThemeColorStyle {
    /**
     * Color(Long) reads each literal as ARGB, alpha in the top byte.
     */
    val backgroundColor = Color(0xFFFAFCFC)
    val surfaceColor = Color(0xFFF4F8F7)
    val onSurfaceColor = Color(0xFF3C3C3C)
    val onSecondaryColor = Color(0xFFFAFBFF)
    val neutral60 = Color(0xFF8A8A8A)
    val neutral100 = Color(0xFFFFFFFF)
    val textPrimaryColor = Color(0xFF383D44)
    val textSecondaryColor = Color(0xFF7D8593)
    val outlineColor = Color(0xFFDAE3DF)
    val primary = Color(0xFF295C58)
}
