/*
 * A function object that does nothing, for places that require a callback.
 */
package egnc.moh.obdetia.compose

internal object RoutinesStreakEmptyFirst : () -> Unit {
    override fun invoke() {}
}
