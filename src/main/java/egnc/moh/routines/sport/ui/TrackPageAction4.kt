package egnc.moh.routines.sport.ui

private class TrackPageAction4 : () -> Unit {
    override fun invoke() {
    }
}
