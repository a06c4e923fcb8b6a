/*
 * A bottom sheet state listener that ignores the ModalBottomSheetState it receives and returns
 * Unit without reacting.
 */
package egnc.moh.obdetia.compose.dialog

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState

@OptIn(ExperimentalMaterialApi::class)
private object BottomSheetStateListener : (ModalBottomSheetState) -> Unit {
    override fun invoke(p1: ModalBottomSheetState) = Unit
}
