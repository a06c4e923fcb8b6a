/*
 * Confirm action for the health index reward sheet. It records action code 1, then hides the
 * shared bottom sheet from a launched coroutine.
 */
package egnc.moh.obdetia.compose

import androidx.compose.material.ModalBottomSheetState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HealthIndexRewardConfirm(
	private val action: Ref.IntRef,
	private val scope: CoroutineScope,
	private val state: Ref.ObjectRef<ModalBottomSheetState?>,
) : () -> Unit {
	override fun invoke() {
		action.element = 1
		scope.launch { state.element?.hide() }
	}
}
