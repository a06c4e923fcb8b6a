package egnc.moh.routines.sport.ui

private class TrackPageAction1 : () -> Unit {

    override fun invoke() {

    }

}
