/*
 * Handles a scheme request that opens a multi-media picker. It parses the JSON in the "params"
 * query value and fills in defaults for missing limits. It then either ends the request with an
 * error or opens the picker on the top activity. Picked data goes back to the request's result
 * callback as a SchemeResponse, and errors go there as onError with code -1 after a log entry and
 * an event report. handle returns true on every path, so the request always counts as handled.
 */
package egnc.moh.obdetia.scheme.handler

import android.Manifest
import android.os.Build
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.ToastUtils
import com.welvolor.core.multipicker.compress.ExceptionUtils
import com.welvolor.core.multipicker.event.EventLogReport
import com.welvolor.core.multipicker.permission.MultiPermissionDialog
import com.welvolor.core.multipicker.selectpic.config.IGalleryPickListener
import com.welvolor.core.multipicker.selectpic.config.ImagePicker
import com.welvolor.core.permission.OnPermissionResultListener
import com.welvolor.core.permission.PermissionManager
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.Result
import com.welvolor.mobile.scheme.scheme.RouteRequest
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import org.json.JSONException
import org.json.JSONObject
import java.util.Arrays

class MultiPickerHandler : IHandler {
    override fun handle(request: RouteRequest): Boolean {
        // A missing "params" value becomes "{}", so every option takes its default. A string that
        // is not valid JSON ends in the JSONException branch below.
        val params = request.uri.queryMap["params"] ?: "{}"
        try {
            val jsonObject = JSONObject(params as String)
            val type = jsonObject.optString("type")
            // Defaults apply per key: params {"type":"video","maxCount":3} give maxCount 3,
            // maxImageSize 20.0, maxVideoSize 500.0 and maxDuration 0. All of them reach the
            // picker unchanged, with no range check here.
            val maxCount = jsonObject.optInt("maxCount", 9)
            val maxImageSize = jsonObject.optDouble("maxImageSize", 20.0)
            val maxVideoSize = jsonObject.optDouble("maxVideoSize", 500.0)
            val maxDuration = jsonObject.optInt("maxDuration", 0)
            EvydLog.d(
                "MultiPickerHandler",
                "type:" + type + " maxCount:" + maxCount + " maxImageSize:" + maxImageSize + " maxVideoSize:" + maxVideoSize
                        + " maxDuration:" + maxDuration
            )
            // Below Android R (API 30), a top activity without Google Play services ends the
            // request with a toast and an error to the callback.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                && GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(ActivityUtils.getTopActivity()) != ConnectionResult.SUCCESS
            ) {
                EvydLog.d("MultiPickerHandler", "end by GooglePlay service not available on "+Build.VERSION.SDK_INT)
                // The failure is logged, reported as an event, shown as a toast and sent to the
                // callback. Because of the safe cast, a result that is not an ISchemeCallback gets
                // no error.
                EventLogReport.getInstance()?.report("MultiPickerHandler, GooglePlay service not available on "+Build.VERSION.SDK_INT)
                ToastUtils.showLong(
                    "Please install your GooglePlay service!",
                )
                (request.result as? ISchemeCallback)?.onError(-1, "GooglePlay service not available on "+Build.VERSION.SDK_INT)
            } else {
                // On API 30 and above, or when Play services are available, the picker opens at
                // once with useNewApi set to true, and this path makes no permission request.
                onAllGranted(type, maxCount, maxImageSize, maxVideoSize, maxDuration, request.result, useNewApi = true)
            }
        } catch (e: JSONException) {
            // Only JSONException is caught here. For example, params "abc" logs and reports the
            // exception, then returns error -1 with a fixed message.
            EvydLog.d("MultiPickerHandler", "end by JSONException:$e")
            EventLogReport.getInstance()?.report("MultiPickerHandler, exception: "+ ExceptionUtils.convert(e))
            (request.result as ISchemeCallback).onError(-1, "params -> JSONObject JSONException")
        }
        // Every path returns true, so the request counts as handled even after an error.
        return true
    }


    private fun galleryPermission(callback: (Boolean,Array<out String>) -> Unit) {
        val storagePermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO
            )
        } else {
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }

        val activity = ActivityUtils.getTopActivity()
        PermissionManager.request(activity, storagePermissions, object : OnPermissionResultListener {
            override fun onAllGranted(allPermissions: Array<out String>) {
                callback(true, allPermissions)
            }

            override fun onDined(dinedPermissions: Array<out String>) {
                showGalleryDienDialog()
                callback(false, dinedPermissions)
            }
        })
    }

    private fun showGalleryDienDialog() {
        val activity = ActivityUtils.getTopActivity()
        val topActivity = ActivityUtils.getTopActivity()
        MultiPermissionDialog.show(topActivity, {
            PermissionUtils.launchAppDetailsSettings()
        }, {

        })
    }

    private fun onDinedPermissions(permission: Array<out String>, callback: ISchemeCallback?) {
        EvydLog.d("MultiPickerHandler","end by permissions deny:" + permission)
        EventLogReport.getInstance()?.report("MultiPickerHandler, onDinedPermissions: "+ Arrays.toString(permission))
        callback?.onError(-1, "permission deny:" + Arrays.toString(permission))
    }


    /**
     * Starts the multi-picker on the current top activity with the parsed type and limits. The
     * answer arrives later through onPick, and when result is null the picked data is dropped.
     * useNewApi defaults to false, but handle passes true.
     */
    private fun onAllGranted(
        type: String,
        maxCount: Int,
        maxImageSize: Double,
        maxVideoSize: Double,
        maxDuration: Int,
        result: Result?, useNewApi: Boolean = false
    ) {
        EvydLog.d("MultiPickerHandler","onAllGranted")
            ImagePicker.getInstance()
                .multiPick(
                    ActivityUtils.getTopActivity(),
                    type,
                    maxCount,
                    maxImageSize,
                    maxVideoSize,
                    maxDuration,
                    object : IGalleryPickListener {
                        // The picker's data is passed on unchanged.
                        override fun onPick(data: String) {
                            (result as ISchemeCallback?)?.onResult(SchemeResponse(data))
                        }
                    }, useNewApi
                )
    }
}
