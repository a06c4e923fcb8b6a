package egnc.moh.obdetia.compose

internal object DoubleVirtualBackgroundClick

/**
 * Empty on purpose, so taps stop at the overlay instead of reaching the views beneath.
 */
internal operator fun DoubleVirtualBackgroundClick.invoke() {
    // swallows taps on the dimmed background
}
