/*
 * Lazily created singleton that holds the IAppConfig; setAppConfig must run before getAppConfig,
 * which throws while none is set.
 */
package egnc.moh.base.config

/** 全局配置管理
 * */
class GlobalConfig private constructor() {
    companion object {
        @get:JvmName("instance")
        val instance: GlobalConfig by lazy { return@lazy GlobalConfig() }
        @JvmStatic fun getInstance() = instance

        fun getAppConfig(): IAppConfig = instance.appConfig!!
    }

    private var appConfig: IAppConfig? = null

    fun setAppConfig(appConfig: IAppConfig) {
        this.appConfig = appConfig
    }
}
