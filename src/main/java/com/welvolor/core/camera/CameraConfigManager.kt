package com.welvolor.core.camera

/**
 * Lazily created single instance; api stays null until someone assigns it.
 */
class CameraConfigManager private constructor() {
    companion object {
        @JvmStatic
        val instance: CameraConfigManager by lazy {
            CameraConfigManager()
        }
    }

    var api: CameraAPI? = null
}
