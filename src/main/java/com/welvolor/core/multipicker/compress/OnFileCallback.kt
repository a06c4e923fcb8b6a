/*
 * Delivers a finished ResultDataBean, or a failure code and message.
 */
package com.welvolor.core.multipicker.compress

interface OnFileCallback {
    fun onSuccess(data: ResultDataBean)
    fun onFailure(code: Int, msg: String)
}
