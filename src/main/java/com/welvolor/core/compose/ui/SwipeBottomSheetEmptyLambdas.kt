package com.welvolor.core.compose.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Empty composable lambdas kept once, so every reference shares one instance.
 */
internal object ComposableSingletonsSwipeBottomSheet {
	internal val lambda_1: @Composable () -> Unit = {}
	internal val lambda_2: @Composable ColumnScope.() -> Unit = {}
}
