/*
 * Stores each sheet state it receives in a shared ref, so content classes holding that ref can
 * later hide the sheet.
 */
package egnc.moh.obdetia.compose

import androidx.compose.material.ModalBottomSheetState
import kotlin.jvm.internal.Ref

internal class IncentiveRewardStateSetter(
    private val state: Ref.ObjectRef<ModalBottomSheetState?>
) : (ModalBottomSheetState) -> Unit {
    override fun invoke(it: ModalBottomSheetState) {
        state.element = it
    }
}
