/*
 * Renders the reward-badge view as a full-screen dimmed overlay inside a ComposeView held by
 * rootView. The texts and icon come from the nested content map of params and go to
 * ShowRewardBadgeView along with two exits. RewardBadgeDismiss reports 0 and RewardBadgeLink
 * reports 1, and both remove the overlay first.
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
import egnc.moh.obdetia.compose.dialog.ShowRewardBadgeView

internal class RewardBadgeContent(
    private val params: Map<*, *>,
    private val rootView: FrameLayout,
    private val composeView: ComposeView,
    private val callback: (Int) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val content = (params["content"] as? Map<*, *>)
        val title = content?.get("title")?.toString() ?: ""
        // Keys differ from the new-plan dialog: description reads content and button text reads
        // button. For example, {content: {content: "Nice", button: "OK"}} gives description
        // "Nice", buttonText "OK", and an empty title and icon.
        val description = content?.get("content")?.toString() ?: ""
        val buttonText = content?.get("button")?.toString() ?: ""
        val icon = content?.get("icon")?.toString() ?: ""
        Box(Modifier
            .fillMaxHeight()
            .fillMaxWidth()
            .click(RewardBadgeBackgroundClick)
            .background(Color.Black.copy(alpha = 0.4f)),
            contentAlignment = Alignment.BottomCenter
        ) {
            ShowRewardBadgeView(
                RewardBadgeDismiss(
                    rootView,
                    composeView,
                    callback
                ), icon, title, buttonText, description, RewardBadgeLink(
                    params,
                    rootView,
                    composeView,
                    callback
                )
            )
        }
        // Back presses are consumed by an empty action, leaving the overlay open.
        BackHandler(onBack = RewardBackHandler)
    }
}
