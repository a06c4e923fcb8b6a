/*
 * Closes the new-plan overlay: detaches composeView from rootView, then reports result 1 through
 * callback.
 */
package egnc.moh.obdetia.compose

import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView

internal class NewPlanDismiss(
    private val rootView: FrameLayout,
    private val composeView: ComposeView,
    private val callback: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        rootView.removeView(composeView)
        callback(1)
    }
}
