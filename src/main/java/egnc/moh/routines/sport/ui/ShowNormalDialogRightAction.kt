/*
 * Closes the view model's dialog, then runs its right-button listener in the given scope;
 * rightBtnClick builds and invokes it.
 */
package egnc.moh.routines.sport.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ShowNormalDialogRightAction(
    private val vm: TrackViewModel,
    private val scope: CoroutineScope
) : () -> Unit {

    override fun invoke() {
        // Read before clearing, while the dialog is still set.
        val rClick = vm.dialog?.rightOnClickListener

        vm.dialog = null
        // Runs after the dialog is cleared; a null listener is skipped.
        scope.launch {
            rClick?.invoke()
        }
    }
}

fun rightBtnClick(vm: TrackViewModel, scope: CoroutineScope) = ShowNormalDialogRightAction(vm, scope).invoke()
