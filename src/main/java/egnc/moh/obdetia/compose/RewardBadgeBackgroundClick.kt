/*
 * Empty action RewardBadgeContent hands to the backdrop's click modifier.
 */
package egnc.moh.obdetia.compose

internal object RewardBadgeBackgroundClick : () -> Unit {
    override fun invoke() {}
}
