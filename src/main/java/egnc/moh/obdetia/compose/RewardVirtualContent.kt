/*
 * Builds a full-screen Compose overlay that dims the screen, pins a reward dialog to the bottom
 * and fills the dialog's text from the nested "content" map in params. Either dialog action
 * detaches composeView from rootView and then reports 0 for close or 1 for the button through
 * callback. Taps on the backdrop and the back key get empty handlers, so the overlay is left only
 * through the dialog.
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

import egnc.moh.obdetia.compose.dialog.ShowRewardVirtualView

/**
 * composeView is removed from rootView whenever either dialog action fires, before callback runs.
 */
class RewardVirtualContent(
    val params: Map<*, *>,
    val rootView: FrameLayout,
    val composeView: ComposeView,
    val callback: ((Int) -> Unit),
) {
    @Composable
    operator fun invoke() {

        Box(
            modifier = Modifier
                .fillMaxHeight()
                .fillMaxWidth()
                // 拦截点击，避免穿透到下层
                .click {
                }
                .background(Color.Black.copy(alpha = 0.4f)),
            contentAlignment = Alignment.BottomCenter
        ) {
            ShowRewardVirtualView(
                onCloseTap = {
                    rootView.removeView(composeView)
                    callback.invoke(0)
                },
                streak = ((params["content"] as? MutableMap<*, *>)?.get("quantity") ?: "").toString(),
                title = ((params["content"] as? MutableMap<*, *>)?.get("title") ?: "").toString(),
                button = ((params["content"] as? MutableMap<*, *>)?.get("button") ?: "").toString(),
                icon = ((params["content"] as? MutableMap<*, *>)?.get("icon") ?: "").toString(),
                description = ((params["content"] as? MutableMap<*, *>)?.get("content") ?: "").toString(),
                onClick = {
                    ((params["content"] as? MutableMap<*, *>)?.get("link") ?: "").toString()
                    rootView.removeView(composeView)
                    callback.invoke(1)
                }
            )
        }
        // 拦截返回键
        BackHandler {
        }
    }
}
