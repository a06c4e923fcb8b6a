/*
 * Builds a list of certificate common-name strings for the current environment and shares it
 * through one instance. The constructor reads the config map from the network cache and falls back
 * to the bundled assets when the cache has no "ca_white_list" key. It then takes the entry whose
 * key is the environment's ordinal as text. The list is fixed after construction, and logs are
 * written only outside production.
 */
package egnc.moh.base.net

import android.util.Log
import egnc.moh.base.compat.GlobalConfigManager
import egnc.moh.base.config.EvydEnvWrapper
import egnc.moh.base.config.EvydEnvironment

class CaWhiteListManager {

    /**
     * Stays empty when the config has no entry for this environment or the entry is not a list.
     */
    private var caWhiteList: List<String> = emptyList()

    init {
        caWhiteList = getCertCN()
    }

    /**
     * Returns the list computed at construction, so later config changes do not show up here.
     */
    fun loadWhiteList(): List<String> {
        return caWhiteList
    }

    private fun getCertWhiteList(): Map<String, Any>
    {
        var map = GlobalConfigManager.getInstance().loadFromNetCache()
        log("getCertWhiteList()---0--->map:$map")
        if (!map.containsKey("ca_white_list")) {
            map = GlobalConfigManager.getInstance().loadFromAsserts()
        }
        log("getCertWhiteList()---1--->map:$map")

        val result = map["ca_white_list"]
        log("getCertWhiteList()---2--->result:$result")
        // Only the outer type is checked, so the key and value types are cast unchecked.
        return if (result is Map<*, *>)
        {
            result as Map<String, Any>
        }
        else
        {
            emptyMap()
        }
    }

    private fun getCertCN(): List<String>
    {
        val currentEnvironment = EvydEnvironment.getCurrentEnvironment()
        log("getCertCN()---0--->currentEnvironment:$currentEnvironment")

        // For example, an environment with ordinal 2 looks up key "2", so reordering the enum
        // constants changes which list applies.
        val indexKey = currentEnvironment.ordinal.toString()
        log("getCertCN()---1--->indexKey:$indexKey")

        val map = getCertWhiteList()
        log("getCertCN()---2--->map:$map")

        val containsKey = map.containsKey(indexKey)
        log("getCertCN()---3--->containsKey:$containsKey")

        if (containsKey)
        {
            val result = map[indexKey]
            log("getCertCN()---4--->result:$result")
            // The element types are not checked, so the list is assumed to hold strings.
            return if (result is List<*>)
            {
                result as List<String>
            }
            else
            {
                emptyList()
            }
        }

        return emptyList()
    }

    private fun log(log: String) {
        if (!EvydEnvWrapper.isProd()) {
            Log.e("CaWhiteListManager", log)
        }
    }

    /**
     * Created when instance is first read, and JVM class initialisation runs the constructor once.
     */
    private object SingletonHolder {
        val holder = CaWhiteListManager()
    }

    companion object {
        val instance = SingletonHolder.holder
    }
}
