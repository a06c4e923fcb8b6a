/*
 * Receives the outcome of one upload call: success or failure.
 */
package com.welvolor.core.mobile.android.health.track

interface UploadDataCallback {
    fun onSuccess()

    fun onFailure()
}
