package egnc.moh.obdetia.compose

/**
 * Removes the overlay first, then reports 1; callers tell the two actions apart by this code.
 */
internal operator fun DoubleVirtualSecondary.invoke() {
    rootView.removeView(thisApply)
    callback(1)
}
