/*
 * Composes the challenge routines sheet body by passing strings from the nested content map, plus
 * a choice handler, to the dialog. Back presses hide the sheet through the same shared state but
 * leave the action code untouched.
 */
package egnc.moh.obdetia.compose

import androidx.activity.compose.BackHandler
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import egnc.moh.obdetia.compose.dialog.ChallengeRoutinesDialog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class ChallengeRoutinesContent(
	private val params: Map<*, *>,
	private val scope: CoroutineScope,
	private val state: Ref.ObjectRef<ModalBottomSheetState?>,
	private val action: Ref.IntRef,
) {
	@Composable
	operator fun invoke() {
		BackHandler(onBack = ChallengeRoutinesBackHide(scope, state))
		// If the content entry is missing or not a map, or a key is absent, the field becomes an
		// empty string. Non-string values are converted with toString.
		val title = (params["content"] as? Map<*, *>)?.get("title")?.toString() ?: ""
		val description = (params["content"] as? Map<*, *>)?.get("description")?.toString() ?: ""
		val bgUrl = (params["content"] as? Map<*, *>)?.get("bgUrl")?.toString() ?: ""
		val confirmButtonText = (params["content"] as? Map<*, *>)?.get("confirmButtonText")?.toString() ?: ""
		val cancelButtonText = (params["content"] as? Map<*, *>)?.get("cancelButtonText")?.toString() ?: ""
		ChallengeRoutinesDialog(
			bgUrl,
			title,
			description,
			confirmButtonText,
			cancelButtonText,
			ChallengeRoutinesChoiceHandler(action, scope, state),
		)
	}
}
