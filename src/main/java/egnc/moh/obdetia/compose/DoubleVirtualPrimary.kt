package egnc.moh.obdetia.compose

/**
 * Removes the overlay first, then reports 0, the same code the first action sends.
 */
internal operator fun DoubleVirtualPrimary.invoke() {
    rootView.removeView(thisApply)
    callback(0)
}
