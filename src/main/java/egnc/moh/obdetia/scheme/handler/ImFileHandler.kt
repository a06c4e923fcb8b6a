/*
 * Reads a JSON "params" query value that describes a file (channel, member, type, path and
 * thumbnail path) and passes it to the shared ImFileManager through addFile, relaying the outcome
 * to the route's ISchemeCallback. Below Android R, it first checks that Google Play services are
 * available on the top activity and stops with an error reply if they are not. A success reply
 * carries the file's path, ids, target path, length, MIME type and size. A manager failure
 * forwards the manager's own code, and an exception inside the try replies -1 "error params".
 */
package egnc.moh.obdetia.scheme.handler

import android.Manifest
import android.os.Build
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.welvolor.core.multipicker.compress.ExceptionUtils
import com.welvolor.core.multipicker.compress.ImFileManager
import com.welvolor.core.multipicker.compress.OnFileCallback
import com.welvolor.core.multipicker.compress.ResultDataBean
import com.welvolor.core.multipicker.event.EventLogReport
import com.welvolor.core.multipicker.permission.MultiPermissionDialog
import com.welvolor.core.permission.OnPermissionResultListener
import com.welvolor.core.permission.PermissionManager
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.json.JSONObject

class ImFileHandler: IHandler {
    override fun handle(request: RouteRequest): Boolean {
        //参数格式
        val paramsJson = request.uri.queryMap["params"] as String? ?: "{}"
        try {
            JSONObject(paramsJson).apply {
                // optString returns an empty string for an absent key, so a request with no
                // "params" entry (which falls back to "{}") still reaches addFile, with all five
                // fields empty rather than failing.
                val channelId = optString("channelId")
                val type = optString("type")
                val path = optString("path")
                val memberId = optString("memberId")
                val thumbPath = optString("thumbPath")

                //1.check Google play service
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // The Play services check only runs below Android R (API 30); from R onward
                    // this block is skipped and the request goes straight to onAllGranted.
                    val checkGooglePlayService = GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(ActivityUtils.getTopActivity())
                    // Any result other than SUCCESS, such as SERVICE_MISSING or
                    // SERVICE_VERSION_UPDATE_REQUIRED, counts as unavailable: the user sees a long
                    // toast, the event is reported and no file is added.
                    if (checkGooglePlayService != ConnectionResult.SUCCESS) {
                        EvydLog.d(TAG, "end by GooglePlay service not available on ${Build.VERSION.SDK_INT}")
                        EventLogReport.getInstance().report("ImFileHandler, GooglePlay service not available on ${Build.VERSION.SDK_INT}")
                        ToastUtils.showLong("Please install your GooglePlay service!")
                        // Replies with an error and leaves only the apply block; handle still
                        // returns true.
                        (request.result as? ISchemeCallback)?.onError(-1, "GooglePlay service not available on ${Build.VERSION.SDK_INT}")
                        return@apply
                    }
                }

                //2.get file info
                onAllGranted(channelId, memberId, type, path, thumbPath, request.result as? ISchemeCallback)
            }
        } catch (e: Exception) {
            // This catch covers JSON parsing and anything thrown synchronously by the Play
            // services check or the addFile call, not only JSON errors.
            EvydLog.d(TAG, "end by JSONException:$e")
            EventLogReport.getInstance().report("$TAG ${ExceptionUtils.convert(e)}")
            (request.result as? ISchemeCallback)?.onError(-1, "error params")
        }

        return true
    }

    private fun galleryPermission(callback: (Boolean, Array<out String>) -> Unit) {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO
            )
        } else {
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }

        PermissionManager.request(ActivityUtils.getTopActivity(), permission, object : OnPermissionResultListener {
            override fun onAllGranted(allPermissions: Array<out String>) {
                callback.invoke(true, allPermissions)
            }

            override fun onDined(dinedPermissions: Array<out String>) {
                showGalleryDienDialog()

                callback.invoke(false, dinedPermissions)
            }
        })
    }

    /**
     * 处理权限申请各种情况的提示弹窗
     */
    private fun showGalleryDienDialog() {
        MultiPermissionDialog.show(ActivityUtils.getTopActivity(), { //go app permission setting fo resume
            PermissionUtils.launchAppDetailsSettings()
        }, { //do nothing for resume
        })
    }

    /**
     * 权限拒绝的处理回调函数
     */
    private fun onDinedPermissions(permission: Array<out String>, callback: ISchemeCallback?) {
        EvydLog.d(TAG, "end by permissions deny:${permission.contentToString()}")
        EventLogReport.getInstance().report("MultiPickerHandler, onDinedPermissions: ${permission.contentToString()}")
        callback?.onError(-1, "permission deny:${permission.contentToString()}")
    }

    private fun onAllGranted(
        channelId: String,
        memberId: String,
        type: String,
        path: String,
        thumbPath:String,
        callback: ISchemeCallback?
    ) {
        EvydLog.d(TAG, "onAllGranted, $path")
        // The application of the current top activity, rather than the activity itself, goes to
        // addFile, and the scheme reply for this path is sent only from the OnFileCallback methods
        // below, never from handle.
        ImFileManager.getInstance().addFile(
            ActivityUtils.getTopActivity().application,
            channelId,
            memberId,
            type,
            path,
            thumbPath,object : OnFileCallback {
            override fun onSuccess(data: ResultDataBean) {
                EvydLog.d(TAG, "addFile.onSuccess, $path")
                // The map's values are typed Any?, so a null field in ResultDataBean is passed to
                // the caller as a null value instead of being left out.
                callback?.onResult(
                    SchemeResponse(
                        mapOf<String, Any?>(
                            "path" to data.path,
                            "fileId" to data.fileId,
                            "thumbFileId" to data.thumbFileId,
                            "targetPath" to data.targetPath,
                            "length" to data.length,
                            "mimeType" to data.mimeType,
                            "width" to data.width,
                            "height" to data.height,
                        )
                    )
                )
            }
            override fun onFailure(code: Int, msg: String) {
                EvydLog.e(TAG, "addFile onFailure, code: $code, msg: $msg")
                // The manager's failure code is forwarded unchanged, unlike handle's own errors,
                // which always use -1; the message gets a "msg: " prefix.
                callback?.onError(code, "msg: $msg")
            }
        })
    }

    companion object{
        private const val TAG = "ImFileHandler"
    }
}
