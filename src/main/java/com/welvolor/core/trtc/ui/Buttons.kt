package com.welvolor.core.trtc.ui

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The icon is always tinted white, so it needs a non-white background behind it.
 */
internal val addIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Add, tint = Color.White, contentDescription = "")
}
