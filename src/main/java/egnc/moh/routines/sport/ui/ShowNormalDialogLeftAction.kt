/*
 * Closes the view model's dialog, then runs its left-button listener in the given scope;
 * leftBtnClick builds and invokes it.
 */
package egnc.moh.routines.sport.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ShowNormalDialogLeftAction(
    private val vm: TrackViewModel,
    private val scope: CoroutineScope
) : () -> Unit {

    override fun invoke() {
        // Read before clearing, while the dialog is still set.
        val lClick = vm.dialog?.leftOnClickListener

        vm.dialog = null
        // Runs after the dialog is cleared; a null listener is skipped.
        scope.launch {
            lClick?.invoke()
        }
    }
}

fun leftBtnClick(vm: TrackViewModel, scope: CoroutineScope) = ShowNormalDialogLeftAction(vm, scope).invoke()
