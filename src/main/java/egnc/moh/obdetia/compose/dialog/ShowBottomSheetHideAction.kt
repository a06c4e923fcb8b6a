/*
 * A callback that hides a modal bottom sheet: each invocation launches a coroutine in the given
 * scope that runs the sheet's hide.
 */
package egnc.moh.obdetia.compose.dialog

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterialApi::class)
private class ShowBottomSheetHideAction(
    private val scope: CoroutineScope,
    private val sheetState: ModalBottomSheetState,
) : () -> Unit {
    override fun invoke() = hideSheet()

    private fun hideSheet() {
        // hide() suspends, so it runs inside a launched coroutine, and invoke returns before the
        // sheet finishes hiding.
        scope.launch {
            sheetState.hide()
        }
    }
}
