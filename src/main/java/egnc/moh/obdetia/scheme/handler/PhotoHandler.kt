/*
 * Routes a photo request from a scheme URI to either the camera or the gallery picker, based on
 * the JSON "params" query value. For "camera", cameraPermission runs the in-app explanation dialog
 * and then the system request, and starts CameraGalleryActivity only once access is granted. For
 * "gallery", the picker opens right away, except below Android 11 when Google Play services is
 * unavailable. The request's Result is handed to the started activity so it can answer the caller.
 * Failures go to the ISchemeCallback with code 102 for a permission denial or -1 otherwise. handle
 * returns true on every path that completes.
 */
package egnc.moh.obdetia.scheme.handler

import android.Manifest
import android.os.Build
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.welvolor.core.camera.CameraGalleryActivity
import com.welvolor.core.camera.CameraGalleryPermissionDialog
import com.welvolor.core.camera.GalleryPickerActivity
import com.welvolor.core.multipicker.event.EventLogReport
import com.welvolor.core.permission.OnPermissionResultListener
import com.welvolor.core.permission.PermissionManager
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.Result
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import egnc.moh.base.compat.ResourceManager
import egnc.moh.obdetia.nativeLib.R
import egnc.moh.obdetia.scheme.methods.showPermissionDialog
import org.json.JSONException
import org.json.JSONObject

class PhotoHandler: IHandler {

    /**
     * Reports a permission denial to the caller as error 102, with the denied permissions listed.
     * A null callback means the denial is only logged.
     */
    private fun onDinedPermissions(
        permission: Array<out String>,
        callback: ISchemeCallback?,
        skipCompressAndUpload: Boolean = false
    ) {
        EvydLog.d("PhotoHandler", "end by permissions deny:$permission")
        if (callback != null) {
            callback.onError(102, "permission deny:${permission.contentToString()}")
        }
    }

    /**
     * Runs once the camera permission is held. It starts CameraGalleryActivity from whichever
     * activity is on top, passing the request's Result so that activity can deliver the photo
     * outcome itself.
     */
    private fun onAllGranted(
        type: String,
        module: String,
        result: Result?,
        skipCompressAndUpload: Boolean = false
    ) {
        EvydLog.d("PhotoHandler", "onAllGranted")
        val activity = ActivityUtils.getTopActivity()
        CameraGalleryActivity.start(activity, type, module, result, skipCompressAndUpload)
    }

    /**
     * Starts GalleryPickerActivity from the top activity with the same arguments as onAllGranted.
     * handle requests no storage permission before this call.
     */
    private fun openImagePicker(
        type: String,
        module: String,
        result: Result?,
        skipCompressAndUpload: Boolean = false,
    ) {
        EvydLog.d("PhotoHandler", "onOpenImagePicker")
        val activity = ActivityUtils.getTopActivity()
        GalleryPickerActivity.start(activity, type, module, result, skipCompressAndUpload)
    }

    override fun handle(request: RouteRequest): Boolean {
        // A request without "params" falls back to "{}". That parses to an empty object, so type
        // is "" and the request ends in the final else branch with error -1 "permissions empty".
        val params = request.uri.queryMap["params"] ?: "{}"
        try {
            val json = JSONObject(params)
            val type = json.optString("type")
            val module = json.optString("module")
            // Defaults to false when the key is missing or not boolean, e.g.
            // {"type":"camera","module":"m"} gives false.
            val skipCompressAndUpload = json.optBoolean("skipCompressAndUpload", false)
            // type: camera or gallery
            EvydLog.d("PhotoHandler", "type:$type; module:$module; skipCompressAndUpload:$skipCompressAndUpload")

            if (type == "camera") {
                // The permission lambda may run only after one or more dialogs close, so
                // request.result is read inside it rather than before.
                cameraPermission { granted, permissions ->
                    if (granted) {
                        onAllGranted(type, module, request.result, skipCompressAndUpload)
                    } else {
                        // The safe cast lets a non-callback Result reach onDinedPermissions as
                        // null, where it is skipped.
                        onDinedPermissions(permissions, request.result as? ISchemeCallback, skipCompressAndUpload)
                    }
                }
            } else if (type == "gallery") {
                // Below Android 11 (API 30), the picker opens only if Google Play services reports
                // SUCCESS. Otherwise a toast is shown, the event is reported, and the caller gets
                // an error.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    val googleApiAvailability = GoogleApiAvailability.getInstance()
                    val activity = ActivityUtils.getTopActivity()
                    // Returns a ConnectionResult code. Anything other than SUCCESS, such as
                    // missing or outdated services, blocks the picker on this API level.
                    val error = googleApiAvailability.isGooglePlayServicesAvailable(activity)
                    if (error != ConnectionResult.SUCCESS) {
                        EvydLog.d("PhotoHandler", "end by GooglePlay service not available on ${Build.VERSION.SDK_INT}")
                        EventLogReport.getInstance().report("PhotoHandler, GooglePlay service not available on ${Build.VERSION.SDK_INT}")
                        ToastUtils.showLong("Please install your GooglePlay service!")
                        (request.result as? ISchemeCallback)?.onError(-1, "GooglePlay service not available on ${Build.VERSION.SDK_INT}")
                        // Returns early so the picker is not opened after the error has been
                        // reported.
                        return true
                    }
                }

                // Reached on Android 11 and above, or on older versions when Play services
                // reported SUCCESS.
                openImagePicker(type, module, request.result, skipCompressAndUpload)
            } else {
                // Every type other than "camera" or "gallery", including the empty default, ends
                // here.
                EvydLog.d("PhotoHandler", "end by permissions null")
                (request.result as ISchemeCallback).onError(-1, "permissions empty")
            }

        } catch (e: JSONException) {
            // Malformed params, e.g. "abc", make the JSONObject constructor throw, and the caller
            // gets error -1.
            EvydLog.d("PhotoHandler", "end by JSONException:$e")
            (request.result as ISchemeCallback).onError(-1, "params -> JSONObject JSONException")
        }

        return true
    }

    /**
     * On Android 13 and above it asks for READ_MEDIA_IMAGES, otherwise for both external-storage
     * permissions. On denial the gallery denied dialog is shown before the callback receives
     * false.
     */
    private fun galleryPermission(callback: (Boolean, Array<out String>) -> Unit) {
        val permissions: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        } else {
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        PermissionManager.request(ActivityUtils.getTopActivity(), permissions,
            object : OnPermissionResultListener {
                override fun onAllGranted(allPermissions: Array<out String>) {
                    callback(true, allPermissions)
                }

                override fun onDined(dinedPermissions: Array<out String>) {
                    showGalleryDienDialog()
                    callback(false, dinedPermissions)
                }
            })
    }

    /**
     * Shows the in-app explanation dialog first and asks the system only after the user agrees. If
     * the user declines there, the denied dialog appears and the callback receives a denial.
     */
    private fun cameraPermission(callback: (Boolean, Array<out String>) -> Unit) {
        // An already granted camera permission skips both dialogs and answers true at once, in the
        // caller's thread.
        if (PermissionUtils.isGranted(Manifest.permission.CAMERA)) {
            callback(true, arrayOf(Manifest.permission.CAMERA))
            return
        }
        val permissions: Array<String> = arrayOf(Manifest.permission.CAMERA)
        // Show Permission Dialog
        showPermissionDialog("camera") { isAgree ->
            if (!isAgree) {
                // Declining in the in-app dialog shows the same denied dialog as a system denial,
                // and reports only CAMERA as denied.
                showCameraDienDialog()
                callback(false, permissions)
                return@showPermissionDialog
            }
            PermissionManager.request(ActivityUtils.getTopActivity(), permissions,
                object : OnPermissionResultListener {
                    override fun onAllGranted(allPermissions: Array<out String>) {
                        callback(true, allPermissions)
                    }

                    override fun onDined(dinedPermissions: Array<out String>) {
                        showCameraDienDialog()
                        callback(false, dinedPermissions)
                    }
                })
        }
    }

    /**
     * Shows the album denied dialog over the top activity. Its title, message, cancel and confirm
     * texts are resolved through ResourceManager against that activity.
     */
    internal fun showGalleryDienDialog() {
        val activity = ActivityUtils.getTopActivity()
        CameraGalleryPermissionDialog.dinedDialog(activity,
            ResourceManager.getString(activity, R.string.food_album_permission_dined_title),
            ResourceManager.getString(activity, R.string.food_album_permission_dined_msg),
            ResourceManager.getString(activity, R.string.food_album_permission_dined_cancel),
            ResourceManager.getString(activity, R.string.food_album_permission_dined_sure),
        )
    }

    /**
     * Camera counterpart of showGalleryDienDialog, using the camera denied string resources in the
     * same order.
     */
    internal fun showCameraDienDialog() {
        val activity = ActivityUtils.getTopActivity()
        CameraGalleryPermissionDialog.dinedDialog(
            activity,
            ResourceManager.getString(activity, R.string.food_camera_permission_dined_title),
            ResourceManager.getString(activity, R.string.food_camera_permission_dined_msg),
            ResourceManager.getString(activity, R.string.food_camera_permission_dined_cancel),
            ResourceManager.getString(activity, R.string.food_camera_permission_dined_sure),
        )
    }
}
