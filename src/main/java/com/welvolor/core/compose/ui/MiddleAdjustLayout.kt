/*
 * Wraps composable content in a Layout that MiddleAdjustPolicy measures and places, and forwards
 * the given modifier.
 */
package com.welvolor.core.compose.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout

@Composable
fun MiddleAdjustLayout(
  content: @Composable () -> Unit,
  modifier: Modifier = Modifier
) {
  Layout(content = content, modifier = modifier, MiddleAdjustPolicy)
}
