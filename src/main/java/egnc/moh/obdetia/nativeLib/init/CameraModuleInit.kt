/*
 * Registers the multipart camera upload implementation with the camera config singleton.
 */
package egnc.moh.obdetia.nativeLib.init

import com.welvolor.core.camera.CameraConfigManager

/**
 * Camera模块初始化
 */
internal fun initCameraModule() {
    CameraConfigManager.getInstance().api = CameraAPIImpl()
}
