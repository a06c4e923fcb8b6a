/*
 * Holds layout spacing sizes as unitless Ints; the names give no reliable size order.
 */
package egnc.moh.routines.sport.ui

// the global layout spacing
class ThemeSpacingStyle {
    val spacing5X = 24
    val spacing4X = 16
    val spacing2X = 16
    val spacingXL = 12
    val spacingL = 10
    val spacingXS = 2
    val spacingS = 4
    val spacingM = 8
}
