/*
 * Builds the same dimmed overlay, aligned to the bottom, for ShowRewardDoubleView. It reads a
 * title, body text, button label and two rows of icon, title and description from the "content"
 * map in params. Both view actions detach composeView from rootView and then call callback: the
 * first lambda passes 0 and the second passes 1. The disabled BackHandler leaves back presses to
 * other handlers.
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
import egnc.moh.obdetia.compose.dialog.ShowRewardDoubleView

/**
 * What the content reads: the params from Flutter, the frame it was added to, the view itself and
 * the callback that gets the result.
 */
internal class DoubleVirtualContent(
    val params: Map<*, *>,
    val rootView: FrameLayout,
    val composeView: ComposeView,
    val callback: (Int) -> Unit,
)

@Composable
internal operator fun DoubleVirtualContent.invoke() {
    Box(
        Modifier
            .fillMaxHeight()
            .fillMaxWidth()
            .click {
                // swallows taps on the dimmed background
            }
            .background(Color.Black.copy(alpha = 0.4f)),
        contentAlignment = Alignment.BottomCenter
    ) {

        // All nine fields fall back to an empty string when "content" is absent, is not a map, or
        // lacks the key, so the view never receives null. Params with no "content" entry yield
        // nine empty strings.
        val title = (params["content"] as? Map<*, *>)?.get("title")?.toString() ?: ""

        val content = (params["content"] as? Map<*, *>)?.get("content")?.toString() ?: ""

        val button = (params["content"] as? Map<*, *>)?.get("button")?.toString() ?: ""

        val lineOneIcon = (params["content"] as? Map<*, *>)?.get("lineOneIcon")?.toString() ?: ""

        val lineTwoIcon = (params["content"] as? Map<*, *>)?.get("lineTwoIcon")?.toString() ?: ""

        val lineOneTitle = (params["content"] as? Map<*, *>)?.get("lineOneTitle")?.toString() ?: ""

        val lineTwoTitle = (params["content"] as? Map<*, *>)?.get("lineTwoTitle")?.toString() ?: ""

        val lineOneDesc = (params["content"] as? Map<*, *>)?.get("lineOneDesc")?.toString() ?: ""

        val lineTwoDesc = (params["content"] as? Map<*, *>)?.get("lineTwoDesc")?.toString() ?: ""

        // Arguments are positional and all are strings. Line one's icon, title and description
        // come before line two's, and content is passed last, so a reordered parameter list would
        // swap texts without any compile error.
        ShowRewardDoubleView(
            {
                rootView.removeView(composeView)
                callback(0)
            },
            title,
            button,
            lineOneIcon,
            lineOneTitle,
            lineOneDesc,
            lineTwoIcon,
            lineTwoTitle,
            lineTwoDesc,
            content,
            {
                rootView.removeView(composeView)
                callback(1)
            }

        )
    }

    // 监听系统返回操作
    BackHandler(false) {

    }

}
