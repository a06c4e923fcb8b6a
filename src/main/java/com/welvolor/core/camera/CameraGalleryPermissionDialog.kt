/*
 * Shows a Compose permission-denied dialog by attaching a ComposeView to the activity's content
 * frame. One shared showDialog state controls whether the dialog draws. Each button clears that
 * flag and removes the view, and the confirm button also opens the app's system settings page.
 */
package com.welvolor.core.camera

import android.app.Activity
import android.widget.FrameLayout
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.blankj.utilcode.util.PermissionUtils
import egnc.moh.routines.sport.ui.DialogContent

object CameraGalleryPermissionDialog {

    /**
     * One flag shared by every dialog this object creates; being Compose state, changing it
     * redraws the content.
     */
    var showDialog by mutableStateOf(true)

    fun dinedDialog(activity: Activity, title: String?, msg: String?, cancel: String, sure: String) {
        val layout = activity.findViewById<FrameLayout>(android.R.id.content)
        // Reset to true so a dialog opened after an earlier one was dismissed still shows.
        showDialog = true
        val view = ComposeView(activity).also {
            it.id = R.id.photo_permission_dined_dialog
            it.setContent {
                // Once a button has cleared the flag, the recomposed content draws nothing.
                if (!showDialog) return@setContent
                Dialog(
                    onDismissRequest = { },
                    properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
                ) {
                    DialogContent(
                        cancelText = cancel,
                        cancelClick = {
                            showDialog = false
                            layout.removeView(it)
                        },
                        sureText = sure,
                        sureClick = {
                            showDialog = false
                            layout.removeView(it)
                            PermissionUtils.launchAppDetailsSettings()
                        },
                        title = title,
                        message = msg,
                    )

                }
            }
        }
        // The dialog only appears once the view is attached on top of the activity content.
        layout.addView(view)
    }
}
