package egnc.moh.obdetia.compose

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Empty sheet content for a ModalBottomSheetLayout.
internal val nothing: @Composable ColumnScope.() -> Unit = {
}
