/*
 * Another function object that does nothing, behaving the same as RoutinesStreakEmptyFirst.
 */
package egnc.moh.obdetia.compose

internal object RoutinesStreakEmptySecond : () -> Unit {
    override fun invoke() {}
}
