/*
 * Callback for a permission request: all granted, or the denied names.
 */
package com.welvolor.core.permission

interface OnPermissionResultListener {
    fun onAllGranted(allPermissions: Array<out String>)
    fun onDined(dinedPermissions: Array<out String>)
}
