/*
 * Shows a permission prompt as a Compose overlay on the top activity's content view and reports
 * the user's choice as a Boolean. showPermissionRequestDialog resolves the type, builds a
 * ComposeView, picks the matching dialog and attaches it. Its shared dismiss lambda detaches the
 * view and then calls the callback from a coroutine on the parent's lifecycle scope. The map
 * overload adapts a Flutter MethodChannel call, and the string overload wraps a plain callback in
 * a MethodChannel.Result.
 */
package egnc.moh.obdetia.scheme.methods

import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.blankj.utilcode.util.ActivityUtils
import com.ixsanex.mobile.route.android.RouteFlutterActivity
import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.compose.ShowActivityPermissionDialog
import egnc.moh.obdetia.compose.ShowBluetoothPermissionDialog
import egnc.moh.obdetia.compose.ShowCalendarPermissionDialog
import egnc.moh.obdetia.compose.ShowCameraAudioPermissionDialog
import egnc.moh.obdetia.compose.ShowCameraPermissionDialog
import egnc.moh.obdetia.compose.ShowGoSettingDialog
import egnc.moh.obdetia.compose.ShowLocationPermissionDialog
import egnc.moh.obdetia.nativeLib.R
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.launch

internal fun showPermissionRequestDialog(type: String, callback: (Boolean) -> Unit) {
    val dialogType = PermissionDialogType.get(type)
    // When the type does not resolve to a PermissionDialogType, the caller gets false at once and
    // no view is created.
    if (dialogType == null) {
        callback(false)
        return
    }
    val topActivity = ActivityUtils.getTopActivity()
    // The overlay is added to the activity's android.R.id.content container, so it is drawn above
    // that screen's content; the `!!` throws if that lookup returns null.
    val parentLayout = topActivity.findViewById<ViewGroup>(android.R.id.content)!!
    val composeView = ComposeView(topActivity)
    composeView.id = R.id.compose_permission_request_dialog
    // Each dialog shares this lambda, so confirm and cancel both pass through it. It removes the
    // overlay first and then calls back with the Boolean, true for the confirm action and false
    // for cancel.
    val dismiss: (Boolean) -> Unit = {
        parentLayout.removeView(composeView)
        parentLayout.findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
            callback(it)
        }
    }
    composeView.setContent {
        // The 54% black backdrop is drawn only over a RouteFlutterActivity; on any other activity
        // the dialog is composed without a scrim from this code.
        if (topActivity is RouteFlutterActivity) {
            // 背板
            Box(
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .background(Color.Black.copy(0.54f))
            )
        }
        when (dialogType) {
            PermissionDialogType.Location -> {
                // Keying remember on dismiss, which stays the same for this view, keeps each
                // wrapper lambda the same across recompositions instead of allocating a new one.
                ShowLocationPermissionDialog(remember(dismiss) {
                    { dismiss(true) }
                }, remember(dismiss) {
                    { dismiss(false) }
                })
            }

            PermissionDialogType.Camera -> {
                ShowCameraPermissionDialog(remember(dismiss) {
                    { dismiss(true) }
                }, remember(dismiss) {
                    { dismiss(false) }
                })
            }

            PermissionDialogType.CameraAudio -> {
                ShowCameraAudioPermissionDialog(remember(dismiss) {
                    { dismiss(true) }
                }, remember(dismiss) {
                    { dismiss(false) }
                })
            }

            PermissionDialogType.CameraSettings -> {
                // The settings variants reuse one generic dialog and pass four localized strings
                // in order: title, content, confirm button and cancel button; only the title and
                // content differ between camera and microphone.
                ShowGoSettingDialog(
                    ResourceManager.getString(
                        composeView.context, R.string.hsd_trtc_camera_title
                    ),
                    ResourceManager.getString(
                        composeView.context, R.string.hsd_trtc_camera_content
                    ),
                    ResourceManager.getString(
                        composeView.context, R.string.hsd_trtc_go_to_settings_btn_title
                    ),
                    ResourceManager.getString(
                        composeView.context, R.string.hsd_trtc_cancel_btn_title
                    ),
                    remember(dismiss) {
                        { dismiss(true) }
                    },
                    remember(dismiss) {
                        { dismiss(false) }
                    })
            }

            PermissionDialogType.AudioSettings -> {
                ShowGoSettingDialog(
                    ResourceManager.getString(
                        composeView.context, R.string.hsd_trtc_mic_title
                    ), ResourceManager.getString(
                        composeView.context, R.string.hsd_trtc_mic_content
                    ), ResourceManager.getString(
                        composeView.context, R.string.hsd_trtc_go_to_settings_btn_title
                    ), ResourceManager.getString(
                        composeView.context, R.string.hsd_trtc_cancel_btn_title
                    ), remember(dismiss) {
                        { dismiss(true) }
                    }, remember(dismiss) {
                        { dismiss(false) }
                    })
            }

            PermissionDialogType.Bluetooth -> {
                ShowBluetoothPermissionDialog(remember(dismiss) {
                    { dismiss(true) }
                }, remember(dismiss) {
                    { dismiss(false) }
                })
            }

            PermissionDialogType.Activity -> {
                ShowActivityPermissionDialog(remember(dismiss) {
                    { dismiss(true) }
                }, remember(dismiss) {
                    { dismiss(false) }
                })
            }

            PermissionDialogType.Calendar -> {
                ShowCalendarPermissionDialog(remember(dismiss) {
                    { dismiss(true) }
                }, remember(dismiss) {
                    { dismiss(false) }
                })
            }

            else -> {}
        }
    }
    // The view is attached after setContent, so its content is composed once it is part of the
    // window.
    parentLayout.addView(composeView)
}

fun showPermissionDialog(map: Map<String, Any>, result: MethodChannel.Result) {
    // A missing "type" entry becomes an empty string, and any other value is turned into text with
    // toString before the type lookup.
    val type: String = (map["type"] ?: "").toString()
    // The Boolean choice is forwarded to Flutter through result.success.
    showPermissionRequestDialog(type) { result.success(it) }
}

fun showPermissionDialog(type: String, callback: (Boolean) -> Unit) {
    // Lets native callers reuse the MethodChannel path by packing the type into a one-entry map
    // and adapting Result back to a Boolean callback.
    showPermissionDialog(mapOf("type" to type), object : MethodChannel.Result {
        override fun success(result: Any?) {
            // Only a result equal to true counts as confirmation; a null value or any non-Boolean
            // value yields false.
            callback(result == true)
        }

        // The error and notImplemented paths are both reported to the callback as false.
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            callback(false)
        }

        override fun notImplemented() {
            callback(false)
        }
    })
}
