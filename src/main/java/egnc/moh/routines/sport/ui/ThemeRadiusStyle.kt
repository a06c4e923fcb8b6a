/*
 * Holds two corner radius sizes as plain Ints without a unit.
 */
package egnc.moh.routines.sport.ui

class ThemeRadiusStyle {
    val radiusS = 4
    val radiusM = 8
}
