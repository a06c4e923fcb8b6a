package egnc.moh.routines.sport.ui

private class ResumeUiAction2 : () -> Unit {

    override fun invoke() {

    }
}
