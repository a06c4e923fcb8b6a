package egnc.moh.obdetia.nativeLib.utils

import egnc.moh.base.model.config.CommonConfigModel

/**
 * The guide box of a passport photo per country, from the server config "camera_certificate":
 * {"<country>": {width, height, left, bottom}, "default": {...}}, in the camera page's design
 * units.
 */
class CameraCertificateManager private constructor() {
    var mCountry: String = ""
    private var config: Map<String, Any?> = emptyMap()

    /**
     * The guide box of the current country, else the config's default, else the built-in one.
     */
    @Suppress("UNCHECKED_CAST")
    val certificateData: Map<String, Any>
        get() = (config[mCountry] ?: config[KEY_DEFAULT]) as? Map<String, Any> ?: DEFAULT_DATA

    fun fetchData() {
        CommonConfigModel().loadConfigData(CONFIG_KEY).observeForever {
            if (it.isNotEmpty()) config = it
        }
    }

    companion object {
        private const val CONFIG_KEY = "camera_certificate"
        private const val KEY_DEFAULT = "default"
        private val DEFAULT_DATA = mapOf<String, Any>("width" to 300, "height" to 212, "left" to 37.5, "bottom" to 150)
        @get:JvmName("instance")
        private val instance by lazy { CameraCertificateManager() }

        @JvmStatic
        fun getInstance(): CameraCertificateManager = instance
    }
}
