/*
 * Method-channel handlers that report and request notification permission. Each one answers result
 * with 0 when notifications are allowed and -1 otherwise. The two paths split on Android 13
 * (TIRAMISU). Below it, only the system notification switch is checked. From it on, the
 * POST_NOTIFICATIONS runtime permission decides. requestNotification first shows
 * NotificationDialog through showDialog, using texts from the call's map. The dialog's buttons log
 * a click event before the caller's listener runs.
 */
package egnc.moh.obdetia.scheme.methods

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import androidx.core.app.NotificationManagerCompat
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.PermissionUtils
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.obdetia.nativeLib.R
import io.flutter.plugin.common.MethodChannel

fun isNotificationOn(map: Map<String, Any>, result: MethodChannel.Result) {

    // Before Android 13 there is no runtime permission, so the system notification switch decides.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {

        val notificationManagerCompat = NotificationManagerCompat.from(EvydEnvironment.getApp())
        if (notificationManagerCompat.areNotificationsEnabled()) {
            result.success(0)
        } else {
            result.success(-1)
        }

        return
    }

    val rationale = ActivityUtils.getTopActivity()
        .shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
    val permission = EvydEnvironment.getApp()
        .checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)

    // A granted POST_NOTIFICATIONS permission counts as on.
    result.success(if (permission == PackageManager.PERMISSION_GRANTED)  0 else -1)
}

fun requestNotification(map: Map<String, Any>, result: MethodChannel.Result) {
    // Pre-13 confirm opens app settings and replies -1 at once, without waiting for the user to
    // return.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        showDialog(
            ActivityUtils.getTopActivity(),
            map,
            { view ->
                PermissionUtils.launchAppDetailsSettings()
                result.success(-1)
            }, { view ->
                result.success(-1)
            })
        return
    }

    showDialog(
        ActivityUtils.getTopActivity(),
        map,
        { view ->
            val currentTimeMillis = System.currentTimeMillis()
            // The start time taken above measures how long the system permission flow took.
            PermissionUtils.permission(Manifest.permission.POST_NOTIFICATIONS)
                .callback { isAllGranted, granted, deniedForever, denied ->
                    // Denied almost at once: send the user to the app settings
                    val interval = System.currentTimeMillis() - currentTimeMillis
                    // Example: a reply after 120 ms without the grant opens the settings screen,
                    // and result still gets -1.
                    if (interval < 400 && !PermissionUtils.isGranted(Manifest.permission.POST_NOTIFICATIONS)) {
                        PermissionUtils.launchAppDetailsSettings()
                    }
                    // The reply is 0 when any permission was granted in this request.
                    result.success(if (granted.isNotEmpty()) 0 else -1)
                }.request()
        }, { view ->
            result.success(-1)
        })
}

/**
 * Builds and shows the notification dialog from the map, wrapping both listeners with click
 * logging.
 */
private fun showDialog(
    ac: Activity,
    params: Map<String, Any>,

    sure: View.OnClickListener,
    cancel: View.OnClickListener
) {

    val custom_dialog2 = R.style.custom_dialog2
    // Missing keys become empty strings, so the dialog is still built with blank texts.
    val title = params.get("title")?.toString() ?: ""
    val message = params.get("message")?.toString() ?: ""
    val confirm = params.get("confirm")?.toString() ?: ""
    val cancel_text = params.get("cancel")?.toString() ?: ""
    val dialog = NotificationDialog(ac, custom_dialog2, title, message, confirm, cancel_text)
    // Back press and outside taps do not close the dialog, so result is answered through one of
    // the two buttons.
    dialog.setCancelable(false)
    dialog.setCanceledOnTouchOutside(false)
    // Logging runs before the caller's listener.
    dialog.sureClickListener = View.OnClickListener { view ->
        reportAllow()
        sure.onClick(view)
    }
    dialog.cancelClickListener = View.OnClickListener { view ->
        reportNotAllow()
        cancel.onClick(view)
    }
    dialog.show()
}


private fun reportNotAllow() {
    LogReportUtils.getInstance().addClickLog(
        "Home Page",
        "Button-Allow", "Home",
        "Home Page", "", mapOf<String, Any>(),
        mapOf("dialogName" to "Access to send notification")
    )
}

private fun reportAllow() {
    LogReportUtils.getInstance().addClickLog(
        "Home Page",
        "Button-Dont allow", "Home",
        "Home Page", "", mapOf<String, Any>(),
        mapOf("dialogName" to "Access to send notification")
    )
}
