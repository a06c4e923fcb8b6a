/*
 * Handles "request_permissions", where args must be a JSON array whose first element is an array
 * of permission names. The names are filtered, and an explanation dialog may be shown through an
 * EVYDScheme URI. The remaining names are then requested through PermissionUtils. Every outcome is
 * reported as code 0 "success" with a map {"permit": true or false}, so callers read the grant
 * from "permit". The answer may arrive after handle has returned, because the dialog and the
 * system request are asynchronous.
 */
package egnc.moh.base.web.manager.filter

import android.Manifest
import android.app.Activity
import android.os.Build
import com.blankj.utilcode.util.PermissionUtils
import com.welvolor.mobile.scheme.EVYDScheme
import com.welvolor.mobile.scheme.scheme.ISchemeCallback
import com.welvolor.mobile.scheme.scheme.SchemeResponse
import egnc.moh.base.web.manager.CallMethodManager
import org.json.JSONArray
import org.json.JSONObject
import java.util.HashMap

class RequestPermissionFilter : IFilter {
    /**
     * Throws a JSONException when args is not an array or its first element is not an array;
     * handle catches this and reports permit false.
     */
    private fun fixPermissionArr(args: String?): Array<String?> {
        val array = JSONArray(args)
        val args0 = array.getJSONArray(0)
        val permissionArr = mutableListOf<String?>()
        for (i in 0 until args0.length()) {
            val permission = args0.optString(i)
            // From API 30 the two storage permissions are dropped, so
            // ["android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE"] becomes
            // just the camera entry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                (permission == "android.permission.READ_EXTERNAL_STORAGE" || permission == "android.permission.WRITE_EXTERNAL_STORAGE")
            ) {
                continue
            }

            permissionArr.add(permission)
        }
        return permissionArr.toTypedArray()
    }

    override fun handle(
        type: String?,
        id: String?,
        args: String?,
        methodResultCallback: CallMethodManager.CallMethodResultCallback,
        activity: Activity?
    ): Boolean {
        if (type == "request_permissions") {
            try {
                val permissionArr = fixPermissionArr(args)
                // An empty list, such as only storage permissions on API 30 or later, counts as
                // granted without any prompt.
                if (permissionArr.isEmpty()) {
                    handleSingleResult(type, "permit", true, methodResultCallback)
                    return true
                }
                shouldShowPermissionDialog(permissionArr) {
                    if (it) {
                        requestPermission(methodResultCallback, *permissionArr)
                    } else {
                        handleSingleResult(type, "permit", false, methodResultCallback)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                handleSingleResult(type, "permit", false, methodResultCallback)
            }
            // Returned for every outcome of this type, including failures.
            return true
        }

        return false

    }

    /**
     * 需要时先弹出权限说明弹窗，结果为 true 时再走原生权限申请流程
     */
    private fun shouldShowPermissionDialog(
        permissions: Array<String?>,
        callback: ((Boolean) -> Unit)
    ) {
        val iSchemeCallback = object : ISchemeCallback {
            override fun onResult(schemeResponse: SchemeResponse) {
                // Only a Boolean true lets the request go ahead. False, null, a non-Boolean value
                // or onError all end in permit false.
                if (schemeResponse.data != null && schemeResponse.data is Boolean) {
                    if (schemeResponse.data == true) {
                        callback.invoke(true)
                    } else {
                        callback.invoke(false)
                    }
                } else {
                    callback.invoke(false)
                }
            }

            override fun onError(code: Int, error: Any?) {
                callback.invoke(false)
            }
        }

        val dialogType = getPermissionDialogType(permissions)
        if (dialogType == null) {
            // No dialog is needed, so the system request starts directly.
            callback.invoke(true)
        } else {
            val param = JSONObject()
            param.put("type", dialogType.toString())
            // The JSON is appended to the URI as it is, for example params={"type":"camera"}.
            val uriStr = "evydbh://permission/requestDialog?params=${param.toString()}"
            EVYDScheme.getInstance().process(uriStr, iSchemeCallback)
        }
    }

    @Suppress("DEPRECATION")
    private fun getPermissionDialogType(permissions: Array<String?>): String? {
        // Groups are tested in a fixed order and the first match wins, so at most one dialog is
        // shown per call. Camera plus audio gives "camera_audio" whenever either one is still
        // missing, because isGranted with two names holds only when both are granted.
        if (permissions.contains(Manifest.permission.CAMERA) &&
            permissions.contains(Manifest.permission.RECORD_AUDIO) &&
            !PermissionUtils.isGranted(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
            )
        ) {
            return "camera_audio"
        } else if (permissions.contains(Manifest.permission.CAMERA) &&
            !PermissionUtils.isGranted(Manifest.permission.CAMERA)
        ) {
            return "camera"
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            permissions.contains(Manifest.permission.ACTIVITY_RECOGNITION) &&
            !PermissionUtils.isGranted(Manifest.permission.ACTIVITY_RECOGNITION)
        ) {
            return "activity"
        } else if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION) &&
            !PermissionUtils.isGranted(Manifest.permission.ACCESS_FINE_LOCATION) ||
            permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION) &&
            !PermissionUtils.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
        ) {
            // Reached when either requested location permission is not yet granted, because &&
            // binds tighter than ||; the calendar test below works the same way.
            return "location"
        } else if (permissions.contains(Manifest.permission.WRITE_CALENDAR) &&
            !PermissionUtils.isGranted(Manifest.permission.WRITE_CALENDAR) ||
            permissions.contains(Manifest.permission.READ_CALENDAR) &&
            !PermissionUtils.isGranted(Manifest.permission.READ_CALENDAR)
        ) {
            return "calendar"
        } else if (permissions.any {
                it != null && it.contains("android.permission.BLUETOOTH") && !PermissionUtils.isGranted(
                    it
                )
            }) {
            return "bluetooth"
        }

        // A request such as RECORD_AUDIO alone reaches this point and skips the dialog.
        return null
    }

    private fun handleSingleResult(
        type: String?,
        key: String,
        value: Any,
        methodResultCallback: CallMethodManager.CallMethodResultCallback
    ) {
        // Code and message are always 0 and "success"; the real result is the single value stored
        // under key.
        val mute = HashMap<String, Any>()
        mute[key] = value
        methodResultCallback.onCallMethodResult(
            type,
            mute,
            0,
            "success"
        )
    }

    private fun requestPermission(
        methodResultCallback: CallMethodManager.CallMethodResultCallback,
        vararg args: String?
    ) {
        // PermissionUtils calls onGranted only when every requested permission is granted, and
        // onDenied otherwise. The reported type is fixed to the one handle accepts.
        PermissionUtils
            .permission(*args)
            .callback(object : PermissionUtils.SimpleCallback {
                override fun onGranted() {
                    handleSingleResult(
                        "request_permissions",
                        "permit",
                        true,
                        methodResultCallback
                    )
                }

                override fun onDenied() {
                    handleSingleResult(
                        "request_permissions",
                        "permit",
                        false,
                        methodResultCallback
                    )
                }
            })
            .request()
    }

}
