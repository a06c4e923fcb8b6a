/*
 * Empty action RewardBadgeContent passes to BackHandler, so back does nothing.
 */
package egnc.moh.obdetia.compose

internal object RewardBackHandler : () -> Unit {
    override fun invoke() {}
}
