/*
 * Hides the shared reward bottom sheet from a launched coroutine without changing the action code.
 * It does nothing while no state is stored.
 */
package egnc.moh.obdetia.compose

import androidx.compose.material.ModalBottomSheetState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HealthIndexRewardHideSheet(
	private val scope: CoroutineScope,
	private val state: Ref.ObjectRef<ModalBottomSheetState?>,
) : () -> Unit {
	override fun invoke() {
		scope.launch { state.element?.hide() }
	}
}
