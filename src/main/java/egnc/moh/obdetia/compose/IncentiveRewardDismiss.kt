/*
 * Removes the Compose view from its root layout, then passes the callback whatever code the shared
 * action ref holds at that moment.
 */
package egnc.moh.obdetia.compose

import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView
import kotlin.jvm.internal.Ref

internal class IncentiveRewardDismiss(
    private val rootView: FrameLayout,
    private val composeView: ComposeView,
    private val callback: (Int) -> Unit,
    private val action: Ref.IntRef
) : () -> Unit {
    override fun invoke() {
        rootView.removeView(composeView)
        callback.invoke(action.element)
    }
}
