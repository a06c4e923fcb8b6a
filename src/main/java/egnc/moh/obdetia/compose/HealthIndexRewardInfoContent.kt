/*
 * Fills a reward bottom sheet from a loosely typed params map, taking text fields from its content
 * entry and the points value from bizData, with an empty string for any missing entry. Confirming
 * writes 1 into the shared action ref and then hides the sheet through the shared state ref, which
 * does nothing while that ref is null.
 */
package egnc.moh.obdetia.compose

import androidx.activity.compose.BackHandler
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import egnc.moh.obdetia.compose.dialog.ShowReward
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class HealthIndexRewardInfoContent(
    private val params: Map<*, *>,
    private val action: Ref.IntRef,
    private val scope: CoroutineScope,
    private val state: Ref.ObjectRef<ModalBottomSheetState?>
) {
    @Composable
    fun Content() {
        val content = params["content"] as? Map<*, *>
        ShowReward(
            title = content?.get("title")?.toString() ?: "",
            description = content?.get("description")?.toString() ?: "",
            textAlign = TextAlign.Start,
            bgUrl = content?.get("bgUrl")?.toString() ?: "",
            btnText = content?.get("confirmButtonText")?.toString() ?: "",
            textContent = ((params["bizData"] as? Map<*, *>)?.get("points")?.toString() ?: ""),
            callBack = {
                action.element = 1
                scope.launch { state.element?.hide() }
            },
        )

        // Back only hides the sheet, so action keeps whatever value it already held.
        BackHandler {
            scope.launch {
                state.element?.hide()
            }
        }
    }
}
