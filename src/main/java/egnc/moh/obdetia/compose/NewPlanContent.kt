/*
 * Renders the new-plan dialog as a full-screen dimmed overlay inside a ComposeView that the caller
 * has placed in rootView. The dialog texts come from the nested content map of params.
 * ShowRoutinesNewPlanDialog gets a NewPlanDismiss, which removes the overlay and reports 1 through
 * callback.
 */
package egnc.moh.obdetia.compose

import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import egnc.moh.obdetia.compose.dialog.ShowRoutinesNewPlanDialog

internal class NewPlanContent(
    private val params: Map<*, *>,
    private val rootView: FrameLayout,
    private val composeView: ComposeView,
    private val callback: (Int) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // If content is missing or not a map, every text below is an empty string; e.g. {content:
        // {title: "Go"}} gives title "Go" and blank description and button text.
        val content = (params["content"] as? Map<*, *>)
        val title = content?.get("title")?.toString() ?: ""
        val description = content?.get("description")?.toString() ?: ""
        val confirmButtonText = content?.get("confirmButtonText")?.toString() ?: ""

        Box(Modifier
            .fillMaxHeight()
            .fillMaxWidth()
            .click(NewPlanBackgroundClick)
            .background(Color.Black.copy(alpha = 0.4f)),
            contentAlignment = Alignment.BottomCenter
        ) {
            ShowRoutinesNewPlanDialog(
                NewPlanDismiss(
                    rootView,
                    composeView,
                    callback
                ), title, description, confirmButtonText
            )
        }
        // Consumes system back presses with an empty action, so back neither closes the overlay
        // nor calls callback.
        BackHandler(onBack = NewPlanBackHandler)
    }
}
