/*
 * Single shared holder of color, spacing and radius theme objects, with static accessors for Java
 * callers.
 */
package egnc.moh.routines.sport.ui

class ThemeUIStyle private constructor() {
    companion object {

        @JvmStatic
        val instance by lazy { ThemeUIStyle() }

        /**
         * These eager values read instance, so the lazy singleton is built when the companion
         * initializes.
         */
        @JvmStatic
        val color = instance.colorTheme
        @JvmStatic
        val spacing = instance.spacingTheme
        @JvmStatic
        val radius = instance.radiusTheme

    }

    val colorTheme = ThemeColorStyle()
    val spacingTheme = ThemeSpacingStyle()
    val radiusTheme = ThemeRadiusStyle()
}
