package egnc.moh.routines.sport.ui

private class TrackPageAction5 : () -> Unit {
    override fun invoke() {
    }
}
