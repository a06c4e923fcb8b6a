/*
 * Builds the same reward sheet body as HealthIndexRewardInfoContent but passes no text alignment,
 * so ShowReward decides it. A missing or non-map content or bizData entry turns every field into
 * an empty string.
 */
package egnc.moh.obdetia.compose

import androidx.activity.compose.BackHandler
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import egnc.moh.obdetia.compose.dialog.ShowReward
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal class IncentiveRewardContent(
    private val params: Map<*, *>,
    private val action: Ref.IntRef,
    private val scope: CoroutineScope,
    private val state: Ref.ObjectRef<ModalBottomSheetState?>
) {
    @Composable
    fun Content(){
        val content = params["content"] as? Map<*, *>
        ShowReward(
            title = content?.get("title")?.toString() ?: "",
            description = content?.get("description")?.toString() ?: "",
            bgUrl = content?.get("bgUrl")?.toString() ?: "",
            btnText = content?.get("confirmButtonText")?.toString() ?: "",
            textContent = ((params["bizData"] as? Map<*, *>)?.get("points")?.toString() ?: ""),
            callBack = {
                action.element = 1
                scope.launch { state.element?.hide() }
            }
        )

        // A back press hides the sheet without writing to action.
        BackHandler {
            scope.launch {
                state.element?.hide()
            }
        }
    }
}
