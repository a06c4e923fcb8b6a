/*
 * Keeps one boolean per permission group in the private shared preferences file
 * "default_settings", marking that a request was made for that group. Permission names map to a
 * group number, and the key is "perm-group-" plus that number. Storage read and write share key 1,
 * camera uses 2, and every other or null name falls to 0, so unrelated permissions share one flag.
 */
package com.welvolor.core.permission

import android.Manifest
import android.content.Context
import android.text.TextUtils
import com.welvolor.log.EvydLog

object PermissionSP {
    const val TYPE_DEFAULT: String = "default_settings"
    const val TYPE_DEFAULT_HEADER: String = "perm-group-"

    const val PERM_TAG_STORAGE: Int = 1
    const val PERM_TAG_CAMERA: Int = 2
    /**
     * Example: READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE both give 1; RECORD_AUDIO gives 0.
     */
    private fun getPermissionGroupId(permission: String?): Int {
        permission?.let { p ->
            return when (p) {
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE ->
                    PERM_TAG_STORAGE

                Manifest.permission.CAMERA -> PERM_TAG_CAMERA
                else -> 0
            }
        }
        return 0
    }

    fun setPermissionRequestStatue(context: Context, permissionName: String, checked: Boolean) {
        save(
            context,
            TYPE_DEFAULT,
            TYPE_DEFAULT_HEADER + getPermissionGroupId(permissionName),
            checked
        )
    }

    fun getPermissionRequestStatue(context: Context, permissionName: String): Boolean {
        return getBoolean(
            context, TYPE_DEFAULT,
            TYPE_DEFAULT_HEADER + getPermissionGroupId(permissionName), false
        )
    }

    private fun save(
        context: Context,
        type: String?,
        key: String?,
        value: Boolean
    ) {
        try {
            // Writes nothing when the key or file name is empty; apply stores the value in the
            // background.
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(type)) {
                val sp = context.getSharedPreferences(type, Context.MODE_PRIVATE)
                val editor = sp.edit()
                editor.putBoolean(key, value)
                editor.apply()
            }
        } catch (e: Exception) {
            EvydLog.e("PSP", "save", e)
        }
    }

    private fun getBoolean(
        context: Context, type: String?, key: String?,
        defaultValue: Boolean
    ): Boolean {
        var value = defaultValue
        // Any exception leaves the default; a null preferences object also yields false.
        try {
            val sp = context.getSharedPreferences(type, Context.MODE_PRIVATE)
            value = sp?.getBoolean(key, defaultValue) == true
        } catch (e: Exception) {
            EvydLog.e("PSP", "getBoolean", e)
        }
        return value
    }
}
