/*
 * Empty action that NewPlanContent hands to the backdrop's click modifier.
 */
package egnc.moh.obdetia.compose

internal object NewPlanBackgroundClick : () -> Unit {
    override fun invoke() {}
}
