/*
 * A private, argument-free action whose invoke does nothing when called.
 */
package egnc.moh.routines.sport.ui

private class PauseUiAction : () -> Unit {

    override fun invoke() {
    }
}
