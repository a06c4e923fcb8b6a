/*
 * Detaches composeView from rootView and then reports 0 through callback, the same steps as the
 * overlay content's first action.
 */
package egnc.moh.obdetia.compose

import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView

internal class DoubleVirtualPrimary(
    val rootView: FrameLayout,
    val composeView: ComposeView,
    val callback: (Int) -> Unit,
)

internal operator fun DoubleVirtualPrimary.invoke() {
    rootView.removeView(composeView)
    callback(0)
}
