/*
 * Detaches composeView from rootView and then reports 1 through callback, matching the second
 * action of the overlay content.
 */
package egnc.moh.obdetia.compose

import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView

internal class DoubleVirtualSecondary(
    val rootView: FrameLayout,
    val composeView: ComposeView,
    val callback: (Int) -> Unit,
)

internal operator fun DoubleVirtualSecondary.invoke() {
    rootView.removeView(composeView)
    callback(1)
}
