package egnc.moh.routines.sport.ui

private class ResumeUiAction1 : () -> Unit {

    override fun invoke() {

    }
}
