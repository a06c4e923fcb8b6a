/*
 * Holds three distinct integer request codes, 11 to 13, so each returned result can be matched to
 * its request.
 */
package com.welvolor.core.multipicker.selectpic.constant

object Code {
    /**
     * 相机的请求码
     */
    const val REQUEST_CAMERA = 11

    /**
     * 权限申请的请求代码
     */
    const val REQUEST_PERMISSION = 12

    /**
     * PickerPreviewActivity 界面请求代码
     */
    const val REQUEST_PREVIEW_ACTIVITY = 13
}
