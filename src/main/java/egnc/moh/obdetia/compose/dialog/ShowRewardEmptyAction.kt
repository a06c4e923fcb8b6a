/*
 * A no-op callback for a reward action: invoking it does nothing.
 */
package egnc.moh.obdetia.compose.dialog

private object ShowRewardEmptyAction : () -> Unit {
    override fun invoke() = Unit

}
