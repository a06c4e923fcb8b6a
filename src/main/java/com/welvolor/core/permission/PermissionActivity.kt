/*
 * Asks the user for runtime permissions from a short-lived activity and reports the outcome to one
 * listener held in a companion field. Callers set that listener with setOnGrandResultListener and
 * then call start with the permission names. onCreate reads the names from the intent extra, skips
 * those already granted and requests the rest. onRequestPermissionsResult checks every name again
 * and calls onAllGranted or onDined; each path finishes the activity and clears the shared
 * listener. Because the listener is static, it must be set before start, and a later request
 * replaces it.
 */
package com.welvolor.core.permission

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.ActivityCompat
import com.welvolor.log.EvydLog
import java.util.LinkedList

class PermissionActivity : Activity(), ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Filled only by onRequestPermissionsResult with the names still not granted; passed to
     * onDined.
     */
    private val mDeniedList: MutableList<String> = ArrayList()
    private val allPermissions: MutableList<String> = ArrayList()
    /**
     * Snapshot of the static listener taken at creation, so onDestroy can tell whether the static
     * one still belongs to this request.
     */
    private var mRequestListener: OnPermissionResultListener? = null
    fun log(msg: String?) {
        EvydLog.d(TAG, msg!!, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any early return, since invokeAllGranted may finish the activity from
        // onCreate.
        mRequestListener = mListener
        setContentView(R.layout.perm_activity)
        val permissions = getIntent().getStringArrayExtra(INTENT_PERMISSIONS)
        // A null or empty extra counts as success, and the listener receives an empty array.
        if (permissions == null || permissions.size == 0) {
            invokeAllGranted()
            return
        }
        allPermissions.clear()
        for (permission in permissions) {
            // Empty names are dropped, so allPermissions may be shorter than the extra.
            if (permission.isNotEmpty()) {
                allPermissions.add(permission)
            }
        }
        val list: MutableList<String> = LinkedList()
        for (permission in allPermissions) {
            if (PermissionManager.checkSingle(this, permission)) {
                continue
            }
            // Saves a flag for the permission's group before the system dialog is shown; for
            // example, CAMERA sets "perm-group-2".
            PermissionSP.setPermissionRequestStatue(this, permission, true)
            list.add(permission)
        }
        // Every name is already granted, so no dialog is shown.
        if (list.isEmpty()) {
            invokeAllGranted()
            return
        }
        mDeniedList.clear()
        ActivityCompat.requestPermissions(this, list.toTypedArray<String>(), REQUEST_CODE)
    }

    override fun onSaveInstanceState(outState: Bundle) {}
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Results for any other request code are ignored and leave the activity open.
        if (requestCode != REQUEST_CODE) {
            return
        }
        var isAllGranted = true
        // Reads the current grant state of every name rather than using grantResults, so names
        // granted before the dialog also count as granted.
        for (permission in allPermissions) {
            if (PermissionManager.checkSingle(this, permission)) {
                log("request permission result：$permission granted!")
            } else {
                log("request permission result：$permission not granted!")
                mDeniedList.add(permission)
                isAllGranted = false
            }
        }
        if (isAllGranted) {
            invokeAllGranted()
        } else {
            invokeDenied()
        }
    }

    private fun invokeAllGranted() {
        finish()
        // Zero resources turn off the closing animation of this transparent step.
        overridePendingTransition(0, 0)
        val listener = mListener
        if (listener != null) {
            // Cleared before the call so the listener fires at most once.
            mListener = null
            listener.onAllGranted(allPermissions.toTypedArray<String>())
        }
    }

    private fun invokeDenied() {
        finish()
        overridePendingTransition(0, 0)
        if (mListener != null) {
            mListener!!.onDined(mDeniedList.toTypedArray<String>())
            mListener = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the static listener if it still belongs to this request; if no result arrived first, it is never called.
        if (mListener === mRequestListener) {
            clean()
        }
    }

    companion object {
        private const val TAG = "PermissionActivityV2"
        const val INTENT_PERMISSIONS: String = "permissions"
        private const val REQUEST_CODE = 258
        private var mListener: OnPermissionResultListener? = null
        @JvmStatic
        fun setOnGrandResultListener(listener: OnPermissionResultListener?) {
            mListener = listener
        }

        @JvmStatic
        fun start(context: Context, permissions: Array<String>) {
            val intent: Intent = Intent(context, PermissionActivity::class.java)
            intent.putExtra(INTENT_PERMISSIONS, permissions)
            // An Application context has no task to join, and Android requires
            // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
            if (context is Application) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        fun clean() {
            mListener = null
        }
    }
}
