/*
 * Dismiss path of the reward badge: detaches composeView from rootView, then reports 0 through
 * callback, unlike the link path's 1.
 */
package egnc.moh.obdetia.compose

import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView

internal class RewardBadgeDismiss(
    private val rootView: FrameLayout,
    private val composeView: ComposeView,
    private val callback: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        rootView.removeView(composeView)
        callback(0)
    }
}
