/*
 * Gives GlobalConfig app-wide settings through an anonymous IAppConfig that has fixed version
 * values and reads the current language on each call.
 */
package egnc.moh.obdetia.nativeLib.init

import android.app.Application
import egnc.moh.base.config.GlobalConfig
import egnc.moh.base.config.IAppConfig
import egnc.moh.base.utils.MultiLanguageUtils
import egnc.moh.obdetia.nativeLib.App

/**
 * 全局配置初始化
 */
internal fun initGlobalConfig() {
    val config = object : IAppConfig {
        override fun getVersion(): String = "5.1.9"
        override fun getVersionCode(): Int = 50109006
        // The language is looked up every time this is called, so a later language switch is
        // picked up.
        override fun getLanguage(): String = MultiLanguageUtils.getCurrentLanguage(App.app).name
        override fun getApplication(): Application = App.app as Application
    }
    GlobalConfig.instance.setAppConfig(config)
}
