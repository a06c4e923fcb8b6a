/*
 * Scales design sizes given as Int, Float or Double to the current screen width, as sp for text or
 * dp for layout, and adds a click modifier without a pressed effect. Each getter reads display
 * metrics from LocalContext, so it can only run inside composition; in inspection mode it returns
 * the raw value unscaled.
 */
package com.welvolor.core.compose.ui

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.debugInspectorInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val Int.fitSp: TextUnit
    @Composable get() {
        if (LocalInspectionMode.current) return this.sp
        // Screen width in dp is pixel width divided by density; for example, 1080 px at density
        // 3.0 gives 360.
        val configuration = LocalContext.current.resources.displayMetrics
        val screenWidth = (configuration.widthPixels / configuration.density)
        // ScreenConfig.horizontal is subtracted first, then the result is multiplied by the screen
        // width over ScreenConfig.width, so text tracks wider or narrower screens.
        return (((this - ScreenConfig.horizontal) * screenWidth / ScreenConfig.width).sp)
    }

/**
 * composed builds the clickable per call site, and inspectorInfo lists it as an enabled clickable.
 */
fun Modifier.click(onClick: () -> Unit) = composed(
  inspectorInfo = debugInspectorInfo {
    name = "clickable"
    properties["enabled"] = true
    properties["onClickLabel"] = null
    properties["role"] = null
    properties["onClick"] = onClick
  }
) {
  // A null indication drops the visual feedback on press.
  Modifier.clickable(
    interactionSource = NoRippleInteractionSource(),
    indication = null,
    onClick = onClick
  )
}

inline val Int.w: Dp
    @Composable get() {
        if (LocalInspectionMode.current) return this.dp
        val density = LocalContext.current.resources.displayMetrics
        val screenWidth = (density.widthPixels / density.density)
        return (((this - ScreenConfig.horizontal) * screenWidth / ScreenConfig.width)).dp
    }

inline val Float.w: Dp
    @Composable get() {
        if (LocalInspectionMode.current) return this.dp
        val density = LocalContext.current.resources.displayMetrics
        val screenWidth = (density.widthPixels / density.density)
        return (((this - ScreenConfig.horizontal) * screenWidth / ScreenConfig.width)).dp
    }


inline val Double.w: Dp
    @Composable get() {
        // value is not used
        2f.w
        if (LocalInspectionMode.current) return this.dp
        val density = LocalContext.current.resources.displayMetrics
        val screenWidth = (density.widthPixels / density.density)
        // Converting to Float first keeps the arithmetic identical to the Float overload.
        return (((this.toFloat() - ScreenConfig.horizontal) * screenWidth / ScreenConfig.width)).dp
    }
