/*
 * Lazily created, process-wide singleton holding the CameraAPI implementation; api stays null
 * until some caller assigns it.
 */
package com.welvolor.core.camera

class CameraConfigManager private constructor() {
    companion object {
        @JvmStatic
        @get:JvmName("instance")
        val instance: CameraConfigManager by lazy {
            CameraConfigManager()
        }
        @JvmStatic fun getInstance() = instance
    }

    var api: CameraAPI? = null
}
