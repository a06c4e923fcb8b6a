/*
 * Removes the compose view from its root layout, then reports the recorded action code to the
 * callback.
 */
package egnc.moh.obdetia.compose

import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView
import kotlin.jvm.internal.Ref

internal class ChallengeRoutinesDismiss(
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
