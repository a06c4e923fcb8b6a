/*
 * Builds a dimmed full-screen overlay with ShowStreakView pinned to its bottom edge, filled from
 * the nested "content" and "bizData" maps in params. Each of the view's two actions removes
 * composeView from rootView and then reports 0 or 1 through callback, so the overlay tears itself
 * down. The BackHandler is registered disabled, so it never intercepts back presses.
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
import egnc.moh.obdetia.compose.dialog.ShowStreakView

/**
 * What the content reads: the params from Flutter, the frame it was added to, the view itself and
 * the callback that gets the result.
 */
internal class DailyStreakContent(
    val params: Map<*, *>,
    val rootView: FrameLayout,
    val composeView: ComposeView,
    val callback: (Int) -> Unit,
)

@Composable
internal operator fun DailyStreakContent.invoke() {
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
        // If "content" is missing, is not a map, or lacks the key, the value becomes an empty
        // string instead of null. Any value goes through toString, so a number 3 becomes "3".
        val title = (params["content"] as? Map<*, *>)?.get("title")?.toString() ?: ""

        val description = (params["content"] as? Map<*, *>)?.get("description")?.toString() ?: ""

        val confirmButtonText = (params["content"] as? Map<*, *>)?.get("confirmButtonText")?.toString() ?: ""

        // streakNumber is read from "bizData", not "content". For example, {"bizData":
        // {"streakNumber": 5}} gives "5", and the three content texts stay empty.
        val streakNumber = (params["bizData"] as? Map<*, *>)?.get("streakNumber")?.toString() ?: ""

        // The first lambda reports 0 and the second reports 1. Both detach the overlay before
        // calling back, so the caller gets the result only after the view is gone.
        ShowStreakView(
            {
                rootView.removeView(composeView)
                callback(0)
            },
            streakNumber,
            title,
            confirmButtonText,
            description,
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
