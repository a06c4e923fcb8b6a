/*
 * Returns a RequestDataBean's target file path or failure code; onSuccess may throw IOException.
 */
package com.welvolor.core.multipicker.compress

import java.io.IOException

interface OnUploadCallback {
    @Throws(IOException::class)
    fun onSuccess(bean: RequestDataBean, targetFilePath: String)
    fun onFailure(bean: RequestDataBean, code: Int, msg: String)
}
