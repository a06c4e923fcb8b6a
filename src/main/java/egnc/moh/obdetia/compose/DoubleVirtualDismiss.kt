package egnc.moh.obdetia.compose

internal object DoubleVirtualDismiss

/**
 * Leaves the overlay in place and never calls callback, so dismissal sends no result code.
 */
internal operator fun DoubleVirtualDismiss.invoke() {
    // back handling is disabled, nothing to do
}
