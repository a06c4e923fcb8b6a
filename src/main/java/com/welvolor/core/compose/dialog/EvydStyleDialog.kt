/*
 * Shows a modal confirmation dialog with an optional icon, title, message and up to two buttons,
 * laid out in a white rounded column. Whether it is visible depends on a remembered local flag
 * that starts true. Either button clears that flag before running its callback, so the dialog
 * leaves the composition on the next recomposition. Back presses and outside taps do nothing, so
 * the buttons are the only way to close it. An empty string or a null icon drops that part
 * together with its spacer.
 */
package com.welvolor.core.compose.dialog

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.welvolor.core.compose.ui.click
import com.welvolor.core.compose.ui.widget.BorderButton

/**
 * The visibility flag is remembered per call site, so once closed the dialog stays gone while this
 * composable remains in the composition; the caller has to remove it and add it again to show it
 * once more.
 */
@Composable
fun EVYDStyleDialog(
    icon: (@Composable () -> Unit)? = null,
    title: String = "",
    titleTextStyle: TextStyle? = null,
    message: String = "",
    messageTextStyle: TextStyle? = null,
    confirmText: String = "Allow",
    confirmClick: () -> Unit = {},
    confirmTextStyle: TextStyle? = null,
    cancelText: String = "Dont't Allow",
    cancelClick: () -> Unit = {},
    cancelTextStyle: TextStyle? = null,
) {
    // 弹窗状态
    var showDialog by remember { mutableStateOf(true) }

    // 对话框
    if (showDialog) {
        // onDismissRequest is empty and both dismiss flags are false, so the window never closes
        // by itself; usePlatformDefaultWidth = false lets the column's 32dp side padding set the
        // width instead of the platform default.
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false
            )
        ) {
            // 拦截返回键点击事件
            BackHandler {}

            // Padding applied before background leaves a transparent 32dp margin on each side, and
            // the second padding insets the content 16dp inside the white card.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp)
                    .background(color = Color.White, shape = RoundedCornerShape(16.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 图片
                if (icon != null) {
                    icon()
                    // Each block adds its own trailing gap (16, 8 or 20dp), so a gap appears only
                    // when its block is shown.
                    Box(modifier = Modifier.height(16.dp))
                }

                // 标题
                if (title.isNotEmpty()) {
                    // A null style falls back to the default style centred; a passed style is used
                    // as it is, so it must set its own alignment.
                    Text(
                        modifier = Modifier.fillMaxWidth(),
                        text = title,
                        style = titleTextStyle ?: TextStyle.Default.copy(
                            textAlign = TextAlign.Center,
                        )
                    )
                    Box(modifier = Modifier.height(8.dp))
                }

                // 提示消息
                if (message.isNotEmpty()) {
                    Text(
                        text = message,
                        style = messageTextStyle ?: TextStyle.Default.copy(
                            textAlign = TextAlign.Center,
                        )
                    )
                    Box(modifier = Modifier.height(20.dp))
                }

                // Each shown button has weight 1f, so two buttons share the width left after the
                // 24dp gap, and a single button fills the row.
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    if (cancelText.isNotEmpty()) {
                        BorderButton(
                            text = cancelText,
                            borderColor = Color(0xFF3C51BE),
                            borderWidth = 1.dp,
                            cornerRadiusDp = 40.dp,
                            modifier = Modifier
                                .height(40.dp)
                                .weight(1f)
                                .click {
                                    // The flag is cleared before the callback runs, and nothing in
                                    // the callback can set it back to true.
                                    showDialog = false
                                    cancelClick()
                                },
                            textStyle = cancelTextStyle ?: TextStyle.Default.copy(
                                textAlign = TextAlign.Center
                            )
                        )
                    }

                    // The gap is added only when both buttons are shown, so a lone button has no
                    // stray space beside it.
                    if (confirmText.isNotEmpty() && cancelText.isNotEmpty()) {
                        Box(
                            modifier = Modifier.width(24.dp)
                        )
                    }

                    if (confirmText.isNotEmpty()) {
                        BorderButton(
                            text = confirmText,
                            backgroundColor = Color(0xFF295C58),
                            backgroundRadiusDp = 40.dp,
                            modifier = Modifier
                                .height(40.dp)
                                .weight(1f)
                                .click {
                                    showDialog = false
                                    confirmClick()
                                },
                            textStyle = confirmTextStyle ?: TextStyle.Default.copy(
                                textAlign = TextAlign.Center
                            )
                        )
                    }
                }
            }
        }
    }
}
