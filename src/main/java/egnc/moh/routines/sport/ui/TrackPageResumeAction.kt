/*
 * Holds a private no-argument action whose invoke does nothing.
 */
package egnc.moh.routines.sport.ui

private class TrackPageResumeAction : () -> Unit {
    override fun invoke() {
    }
}
