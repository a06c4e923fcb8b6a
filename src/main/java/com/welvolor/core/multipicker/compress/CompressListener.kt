/*
 * Compressors report start, progress, failure, or the output path, duration, size, type and
 * dimensions here.
 */
package com.welvolor.core.multipicker.compress

interface CompressListener {

    fun onStart()
    fun onSuccess(compressedPath: String, time: Long, fileSize: Long, type: String, outWidth: Int, outHeight: Int)
    fun onFailure(msg: String)
    //onProgress表示加载进度
    fun onProgress(percent: Float)
}
