/*
 * Receives each upload status change; the status value may be null.
 */
package com.welvolor.core.mobile.android.health.track

/**
 * 状态变化监听接口
 */
interface OnStatusChangedListener {
    fun onStatusChanged(status: UploadStatus?)
}
