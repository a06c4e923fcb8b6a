/*
 * A click callback with no effect: invoking it only returns Unit.
 */
package egnc.moh.obdetia.compose.dialog

private object EmptyClickAction : () -> Unit {
    override fun invoke() = Unit
}
