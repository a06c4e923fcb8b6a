/*
 * Holds a private no-argument action whose invoke does nothing.
 */
package egnc.moh.routines.sport.ui

private class TrackPagePauseAction : () -> Unit {
    override fun invoke() {
    }
}
