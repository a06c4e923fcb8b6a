/*
 * Stores the sheet state it receives in the shared reference, so later hide actions can reach it.
 */
package egnc.moh.obdetia.compose

import androidx.compose.material.ModalBottomSheetState
import kotlin.jvm.internal.Ref

internal class ChallengeRoutinesStateSetter(
	private val state: Ref.ObjectRef<ModalBottomSheetState?>,
) : (ModalBottomSheetState) -> Unit {
	override fun invoke(sheetState: ModalBottomSheetState) {
		state.element = sheetState
	}
}
