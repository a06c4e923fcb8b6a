/*
 * Holds shared do-nothing composable lambdas, one plain and one with a ColumnScope receiver.
 */
package com.welvolor.core.compose.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal object SwipeBottomSheetEmptyLambdas {
	internal val emptyContent: @Composable () -> Unit = {}
	internal val emptyColumnContent: @Composable ColumnScope.() -> Unit = {}
}
