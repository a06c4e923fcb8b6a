/*
 * Launches a coroutine that hides the bottom sheet held in the shared reference. It does nothing
 * while no sheet state is stored.
 */
package egnc.moh.obdetia.compose

import androidx.compose.material.ModalBottomSheetState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChallengeRoutinesBackHide(
	private val scope: CoroutineScope,
	private val state: Ref.ObjectRef<ModalBottomSheetState?>,
) : () -> Unit {
	override fun invoke() {
		scope.launch { state.element?.hide() }
	}
}
