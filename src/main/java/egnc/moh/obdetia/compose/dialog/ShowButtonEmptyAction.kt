/*
 * A no-op callback for a button action: invoking it does nothing.
 */
package egnc.moh.obdetia.compose.dialog

private object ShowButtonEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
