/*
 * Link path of the reward badge: detaches composeView from rootView and reports 1 through
 * callback.
 */
package egnc.moh.obdetia.compose

import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView

internal class RewardBadgeLink(
    private val params: Map<*, *>,
    private val rootView: FrameLayout,
    private val composeView: ComposeView,
    private val callback: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val content = (params["content"] as? Map<*, *>)
        content?.get("link")?.toString()
        // Removal happens before callback, so the caller sees the overlay already gone.
        rootView.removeView(composeView)
        callback(1)
    }
}
