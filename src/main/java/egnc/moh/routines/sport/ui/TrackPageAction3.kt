package egnc.moh.routines.sport.ui

private class TrackPageAction3 : () -> Unit {
    override fun invoke() {
    }
}
