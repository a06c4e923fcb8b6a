/*
 * A no-op callback for bottom sheet actions: invoking it does nothing.
 */
package egnc.moh.obdetia.compose.dialog

private object BottomSheetEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
