/*
 * Resolves whether sync end times may be stretched to the end of the day. It reads the
 * network-cached global config first and falls back to the bundled asset config only when the key
 * is absent there. The first result is held in memory for the life of the process.
 */
package egnc.moh.obdetia.health

import android.util.Log
import egnc.moh.base.compat.GlobalConfigManager
import egnc.moh.base.config.EvydEnvWrapper

object HealthDataSyncConfigManager {

    /**
     * 缓存的配置值，首次读取后不再重新加载
     */
    private var syncEndTimeEnable: Boolean? = null
    fun syncEndTimeEnable(): Boolean {
        log("syncEndTimeEnable()---start--->syncEndTimeEnable:$syncEndTimeEnable")
        // The cast to Boolean throws if the key is missing from both maps or isn't a Boolean.
        // Nothing is cached then, so the next call reads again.
        return syncEndTimeEnable ?: (GlobalConfigManager.getInstance().loadFromNetCache().run {
            log("syncEndTimeEnable()---loadFromNetCache--->map:${this}")
            if (!containsKey(syncEndTimeEnableKey)) {
                GlobalConfigManager.getInstance().loadFromAsserts().run {
                    log("syncEndTimeEnable()---loadFromAsserts--->map:${this}")
                    this
                }
            } else {
                this
            }
        }.let { map ->
            map[syncEndTimeEnableKey].also {
                log("syncEndTimeEnable()------>result:$it")
            } as Boolean
        }).also {
            syncEndTimeEnable = it
            log("syncEndTimeEnable()---end--->syncEndTimeEnable:${syncEndTimeEnable}")
        }
    }


    private const val syncEndTimeEnableKey = "evyd.app.health.data.sync.end.time.enable"
    private fun log(log: String) {
        // Debug tracing goes to Logcat only in non-production environments.
        if (!EvydEnvWrapper.isProd()) {
            Log.e("HealthDataSyncConfigManager", log)
        }
    }
}
