/*
 * Wraps a back-press callback as an action that forwards each invocation to it.
 */
package egnc.moh.routines.sport.ui

private class TitleBarBackAction(
    private val onBackPress: () -> Unit
) : () -> Unit {

    override fun invoke() {
        onBackPress.invoke()
    }

}
