/*
 * Reports a compressed file's path, metrics and dimensions, or a coded failure.
 */
package com.welvolor.core.multipicker.compress

interface OnCompressCallback {
    fun onSuccess(targetFilePath: String, time: Long, fileSize: Long, type: String, outWidth: Int, outHeight: Int)

    fun onFailure(code: Int, msg: String, middlePath: String)

}
