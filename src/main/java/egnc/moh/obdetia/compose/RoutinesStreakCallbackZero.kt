/*
 * Dismiss handler that detaches the Compose view from its root layout and then reports code 0 to
 * the callback.
 */
package egnc.moh.obdetia.compose

import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView

internal class RoutinesStreakCallbackZero(
    private val rootView: FrameLayout,
    private val composeView: ComposeView,
    private val callback: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        rootView.removeView(composeView)
        callback.invoke(0)
    }
}
