/*
 * Empty action that NewPlanContent passes to BackHandler, so back does nothing.
 */
package egnc.moh.obdetia.compose

internal object NewPlanBackHandler : () -> Unit {
    override fun invoke() {}
}
