/*
 * Removes the reward sheet's compose view from the root layout, then gives the callback whatever
 * action code is stored at that moment.
 */
package egnc.moh.obdetia.compose

import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView
import kotlin.jvm.internal.Ref

internal class HealthIndexRewardDismiss(
	private val rootView: FrameLayout,
	private val composeView: ComposeView,
	private val callback: (Int) -> Unit,
	private val action: Ref.IntRef,
) : () -> Unit {
	override fun invoke() {
		rootView.removeView(composeView)
		callback(action.element)
	}
}
