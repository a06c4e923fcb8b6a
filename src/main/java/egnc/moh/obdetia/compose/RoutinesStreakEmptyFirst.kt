package egnc.moh.obdetia.compose

/**
 * Does nothing when invoked, for spots that require a callback.
 */
private object RoutinesStreakEmptyFirst : () -> Unit {
    override fun invoke() {}
}
