/*
 * Checks whether runtime permissions are granted and starts PermissionActivity for any that are
 * not. request calls checkMulti, which calls checkSingle for each name. If all pass, the listener
 * is called at once with the caller's array. Otherwise the listener is stored and the activity
 * does the asking.
 */
package com.welvolor.core.permission

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.welvolor.log.EvydLog

object PermissionManager {
    private const val TAG = "PermissionManager"

    fun checkSingle(context: Context, permission: String): Boolean {
        // Before Android M, permissions are granted at install time, so every check passes unless
        // the codename reports MNC.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && "MNC" != Build.VERSION.CODENAME) {
            return true
        } else {
            var isGranted = true
            try {
                isGranted =
                    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
                EvydLog.i(TAG, "checkSingle: $permission, isGranted: $isGranted")
            } catch (e: Exception) {
                EvydLog.e(TAG, "hasPermission", e)
                isGranted = false
            }
            return isGranted
        }
    }

    fun checkMulti(context: Context, permissions: Array<String>): Boolean {
        // Stops at the first name not granted; an empty array returns true.
        for (permission in permissions) {
            if (!checkSingle(context, permission)) {
                return false
            }
        }
        return true
    }

    fun request(
        context: Context,
        permissions: Array<String>,
        listener: OnPermissionResultListener?
    ) {
        if (checkMulti(context, permissions)) {
            listener?.onAllGranted(permissions)
        } else {
            // The listener is set before start because PermissionActivity.onCreate reads it.
            PermissionActivity.Companion.setOnGrandResultListener(listener)
            PermissionActivity.Companion.start(context, permissions)
        }
    }
}
