/*
 * Turns a yes/no choice into a stored action code and hides the bottom sheet held in the shared
 * reference.
 */
package egnc.moh.obdetia.compose

import androidx.compose.material.ModalBottomSheetState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChallengeRoutinesChoiceHandler(
	private val action: Ref.IntRef,
	private val scope: CoroutineScope,
	private val state: Ref.ObjectRef<ModalBottomSheetState?>,
) : (Boolean) -> Unit {
	override fun invoke(confirmed: Boolean) {
		// Records the choice (1 for confirm, 2 otherwise), then hides the sheet
		action.element = if (confirmed) 1 else 2
		// hide() is a suspending call, so it is launched in the given scope rather than called
		// directly.
		scope.launch { state.element?.hide() }
	}
}
