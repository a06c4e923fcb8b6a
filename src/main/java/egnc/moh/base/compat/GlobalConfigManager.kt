/*
 * Keeps remote settings and answers each lookup from the first source that holds a usable value.
 * loadGlobalConfig starts an asynchronous fetch of the common config and calls load on the three
 * typed configs. The fetched entries are filtered, merged into an in-memory map and written
 * Base64-encoded to the cache directory. The getters check a memoized field, then the in-memory
 * map, then the cached file, then a bundled asset, and memoize what they find. Reads and the merge
 * lock on the single instance, and clean drops the map and one memoized switch.
 */
package egnc.moh.base.compat

import android.text.TextUtils
import android.util.Base64
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.Utils
import com.welvolor.log.EvydLog
import com.google.gson.Gson
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.net.ApiClient
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.base.utils.LocalJsonResolutionUtils
import java.io.File
import kotlin.concurrent.thread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GlobalConfigManager private constructor() {

    val webURLEventConfig = NormalGlobalConfig("web_url_event", WebURLEvent::class.java)
    val helpCenterConfig = NormalGlobalConfig("help_center_android", HelpCenterConfig::class.java)

    val logRecoveryConfig =
        NormalGlobalConfig("log_file_upload_config", LogFileUploadConfig::class.java)

    /**
     * Holds the merged key/value pairs from the network common config. It is written only under
     * the instance lock in loadEvydCommonConfig and cleared only by clean; a later load overwrites
     * entries but never removes them.
     */
    private val evydCommonConfig = mutableMapOf<String, Any>()

    @Volatile
    private var yiDunSwitch: Boolean? = null
    private var googleFitSwitch: Boolean? = null
    private var supplementRemote: Boolean? = null
    private var googleFitPermissionDataDays: Int? = null

    /**
     * Returns before any data arrives because loadEvydCommonConfig is asynchronous, so getters
     * called straight after may still fall back to the cached file or the asset.
     */
    fun loadGlobalConfig() {
        loadEvydCommonConfig()
        webURLEventConfig.load()
        helpCenterConfig.load()
        logRecoveryConfig.load()
    }

    /**
     * Retrieves the current status of the Yidun switch.
     *
     * This method follows a multi-level configuration strategy:
     * 1. First checks the in-memory cache (yiDunSwitch).
     * 2. If the cache is empty, it checks the evydCommonConfig loaded from the network.
     * 3. If the configuration is not found, it attempts to load the configuration from a network cache.
     * 4. If still not found, it falls back to a default configuration loaded from assets.
     *
     * No network request is made here; if no valid value is found, 'false' is returned.
     *
     * @return Boolean: Returns the current state of the Yidun switch, i.e., 'true' or 'false'.
     */
    @Synchronized
    fun getYiDunSwitch(): Boolean {

        EvydLog.d2File(TAG, "yiDunSwitch: yiDunSwitch = $yiDunSwitch")

        // Once memoized, the value is served without reading the map again, so a later network
        // merge is not seen until clean resets this field.
        if (yiDunSwitch != null) {
            return yiDunSwitch == true
        }

        val value = evydCommonConfig[keyYiDun]

        EvydLog.d2File(TAG, "yiDunSwitch: evydCommonConfig  = $value")

        // A Boolean from the map is memoized here and then returned by the final value == true
        // line, which gives the same result.
        if (value is Boolean) {
            yiDunSwitch = value == true
        } else {
            //evydCommonConfig取不到
            var value1 = loadFromNetCache()[keyYiDun]
            // The cached file is decoded on every miss. A non-Boolean entry there falls through to
            // the asset step instead of stopping the search.
            if (value1 != null) {
                EvydLog.d2File(TAG, "yiDunSwitch: loadFromNetCache  = $value1")
                if (value1 is Boolean) {
                    yiDunSwitch = value1 == true
                    return value1
                }
            }

            //网络缓存取不到
            value1 = loadFromAsserts()[keyYiDun]
            EvydLog.d2File(TAG, "yiDunSwitch: loadFromAsserts  = $value1")

            // Whichever source supplies the Boolean is memoized, the bundled asset included.
            if (value1 is Boolean) {
                yiDunSwitch = value1 == true
                return value1
            }
        }

        EvydLog.d2File(TAG, "yiDunSwitch: final  = $yiDunSwitch")

        // Reached either after a map hit or when no source had a Boolean. In the second case value
        // is not a Boolean, so this yields false and nothing is memoized, which lets the next call
        // search again.
        return value == true
    }

    @Synchronized
    fun getGoogleFitPermissionDataDays(): Int {

        EvydLog.d2File(TAG, "getGoogleFitPermissionDataDays start: $googleFitPermissionDataDays")

        if (googleFitPermissionDataDays != null) {
            return googleFitPermissionDataDays!!
        }

        val value = evydCommonConfig[keyGoogleFitPermissionDataDays]

        // Gson decodes JSON numbers in untyped maps as Double, so Double and Float are accepted
        // alongside Int. Any other type, or a missing key, falls back to the cached file and then
        // the asset.
        if (value !is Int && value !is Double && value !is Float) {
            EvydLog.d2File(TAG, "googleFitPermissionDataDays: value is NOT valid, fetch again")
            var value1 = loadFromNetCache()[keyGoogleFitPermissionDataDays]
            if (value1 != null) {
                EvydLog.d2File(TAG, "googleFitPermissionDataDays: loadFromNetCache  = $value1")
                if (value1 is Int || value1 is Double || value1 is Float) {
                    // toIntOrDefault truncates, so a stored 14.9 becomes 14. The default is never
                    // used here because the value is already known to be a number.
                    googleFitPermissionDataDays = value1.toIntOrDefault(DEFAULT_GOOGLE_FIT_PERMISSION_DATE_DAYS)
                    return googleFitPermissionDataDays!!
                }
            }

            value1 = loadFromAsserts()[keyGoogleFitPermissionDataDays]
            EvydLog.d2File(TAG, "googleFitPermissionDataDays: loadFromAsserts  = $value1")
            if (value1 is Int || value1 is Double || value1 is Float) {
                googleFitPermissionDataDays = value1.toIntOrDefault(DEFAULT_GOOGLE_FIT_PERMISSION_DATE_DAYS)
                return googleFitPermissionDataDays!!
            }
        } else {
            EvydLog.d2File(TAG, "googleFitPermissionDataDays: value is valid")
            googleFitPermissionDataDays = value.toIntOrDefault(DEFAULT_GOOGLE_FIT_PERMISSION_DATE_DAYS)
        }

        EvydLog.d2File(TAG, "googleFitPermissionDataDays: final  = $googleFitPermissionDataDays")
        // If no source had a number the field is still null, so 30 is returned without memoizing
        // and the next call searches again.
        return googleFitPermissionDataDays ?: DEFAULT_GOOGLE_FIT_PERMISSION_DATE_DAYS
    }

    /**
     * Same lookup order and memoizing rules as getYiDunSwitch, read under the googleFit key. clean
     * does not reset this memo.
     */
    @Synchronized
    fun getGoogleFitSwitch(): Boolean {

        EvydLog.d2File(TAG, "googleFitSwitch: googleFitSwitch = $googleFitSwitch")

        if (googleFitSwitch != null) {
            return googleFitSwitch == true
        }

        val value = evydCommonConfig[googleFit]

        EvydLog.d2File(TAG, "googleFitSwitch: evydCommonConfig  = $value")

        if (value is Boolean) {
            googleFitSwitch = value == true
        } else {
            //evydCommonConfig取不到
            var value1 = loadFromNetCache()[googleFit]
            if (value1 != null) {
                EvydLog.d2File(TAG, "googleFitSwitch: loadFromNetCache  = $value1")
                if (value1 is Boolean) {
                    googleFitSwitch = value1 == true
                    return value1
                }
            }

            //网络缓存取不到
            value1 = loadFromAsserts()[googleFit]
            EvydLog.d2File(TAG, "googleFitSwitch: loadFromAsserts  = $value1")

            if (value1 is Boolean) {
                googleFitSwitch = value1 == true
                return value1
            }
        }

        EvydLog.d2File(TAG, "googleFitSwitch: final  = $googleFitSwitch")

        return value == true
    }

    /**
     * Generic lookup through the same three sources, where the caller's isValid decides which
     * value is acceptable. Nothing is memoized, so each miss re-reads the cached file and the
     * asset. For example, with isValid = { it is Double } and the map holding "5", the map value
     * is rejected and a 5.0 from the cached file is returned.
     */
    @Synchronized
    fun getCommonConfigByKey(key: String?, isValid: (Any?) -> Boolean): Any? {
        // A null or empty key returns null before any source is read.
        if (TextUtils.isEmpty(key)) {
            return null
        }
        var value = evydCommonConfig[key]
        EvydLog.d2File(TAG, "getCommonConfigByKey[$key]: fetch from evydCommonConfig  = $value")
        if (isValid.invoke(value)) {
            EvydLog.d2File(TAG, "getCommonConfigByKey[$key]: evydCommonConfig hit for value  = $value")
            return value
        } else {
            value = loadFromNetCache()[key]
            // A null from the cached file skips the predicate, but the asset value is tested even
            // when it is null.
            if (value != null) {
                EvydLog.d2File(TAG, "getCommonConfigByKey[$key]: loadFromNetCache  = $value")
                if (isValid.invoke(value)) {
                    return value
                }
            }

            value = loadFromAsserts()[key]
            EvydLog.d2File(TAG, "getCommonConfigByKey[$key]: loadFromAsserts  = $value")
            if (isValid.invoke(value)) {
                return value
            }
        }
        EvydLog.d2File(TAG, "getCommonConfigByKey[$key]: no valid value found, return null")
        return null
    }

    /**
     * OSS文件列表 是否向TXT中添加补充记录的开关，true开启 false关闭
     */
    @Synchronized
    fun getSupplementRemote(): Boolean {

        // Follows the same order as getYiDunSwitch (memo, map, cached file, asset) under
        // keySupplementRemote, and returns false without memoizing when no source holds a Boolean.
        EvydLog.d2File(TAG, "supplementRemote: supplementRemote = $supplementRemote")

        if (supplementRemote != null) {
            return supplementRemote == true
        }

        val value = evydCommonConfig[keySupplementRemote]

        EvydLog.d2File(TAG, "supplementRemote: evydCommonConfig  = $value")

        if (value is Boolean) {
            supplementRemote = value == true
        } else {
            //evydCommonConfig取不到
            var value1 = loadFromNetCache()[keySupplementRemote]
            if (value1 != null) {
                EvydLog.d2File(TAG, "supplementRemote: loadFromNetCache  = $value1")
                if (value1 is Boolean) {
                    supplementRemote = value1 == true
                    return value1
                }
            }

            //网络缓存取不到
            value1 = loadFromAsserts()[keySupplementRemote]
            EvydLog.d2File(TAG, "supplementRemote: loadFromAsserts  = $value1")

            if (value1 is Boolean) {
                supplementRemote = value1 == true
                return value1
            }
        }

        EvydLog.d2File(TAG, "supplementRemote: final  = $supplementRemote")

        return value == true
    }

    /**
     * Fetches the evyd_common_config key and merges the result into evydCommonConfig on the
     * callback thread. An empty result, including a failed request, leaves the map unchanged.
     */
    fun loadEvydCommonConfig() {
        loadConfigByKeyFromNet("evyd_common_config") { configJsons ->
            if (configJsons.isNotEmpty()) {
                val tmp = mutableMapOf<String, Any>()
                configJsons.forEach {
                    val value = it.value
                    // Only the string values "null" and "" are dropped here; null values were
                    // already removed in loadConfigByKeyFromNet.
                    when (value) {
                        "null", "" -> {
                            //Defense against raw data being returned as “null” values on the server side.
                        }

                        else -> {
                            tmp[it.key] = it.value
                        }
                    }
                }
                EvydLog.d2File(TAG, "loadEvydCommonConfig  putAll :$tmp")
                // The getters are @Synchronized on this same instance, so taking this lock keeps a
                // getter from reading the map mid-merge.
                synchronized(this@GlobalConfigManager) {
                    evydCommonConfig.putAll(tmp)
                }
            }
        }
    }

    //从网络获取通用 配置
    fun loadConfigByKeyFromNet(key: String, callback: ((Map<String, Any>) -> Unit)) {
        //1.create apiInterface
        val configClient: ConfigService = ApiClient.create(ConfigService::class.java)

        //2.build an call object
        val call: Call<Any> = configClient.getConfig(key = key)

        //3.get res
        call.enqueue(object : Callback<Any> {
            // Runs for any HTTP status. A non-success response has no body, so result is null and
            // the callback gets an empty map.
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                EvydLog.d2File(TAG, "success :" + response.body())

                // Reads body[key] as a nested map and keeps only entries whose key is a String and
                // whose value is not null. For a body {evyd_common_config: {a: true, b: null}} the
                // result is {a: true}.
                val result = ((response.body() as Map<*, *>?)?.get(key) as? Map<*, *>)
                    ?.mapNotNull { entry ->
                        if (entry.key != null && entry.value != null && entry.key is String) {
                            entry.key as String to entry.value!!
                        } else {
                            null // Ignore entries that do not meet the criteria
                        }
                    }?.toMap()

                if (result != null) {
                    EvydLog.d2File(TAG, "save netache:$key,value = \n $result")
                    // The cache file is named after key and holds Base64 of the re-serialized
                    // JSON. loadFromNetCache reads back only the evyd_common_config file and
                    // reverses both steps.
                    saveNetCache(key, Base64.encodeToString(Gson().toJson(result).toByteArray(), Base64.DEFAULT))
                    callback.invoke(result)
                } else {
                    callback.invoke(mutableMapOf<String, Any>())
                }
            }

            // Failures and empty results both reach the callback as an empty map, so callers
            // cannot tell them apart.
            override fun onFailure(call: Call<Any>, t: Throwable) {
                EvydLog.d2File(TAG, listOf("fail : \n", ExceptionUtils.convert(t)))
                callback.invoke(emptyMap())
            }
        })
    }

    //load local assert evyd_common_config
    fun loadFromAsserts(): Map<String, Any> {
        val configJson: String =
            LocalJsonResolutionUtils.getJson(Utils.getApp(), "config/evyd_common_config.json")
        EvydLog.d2File(TAG, "assert:config/evyd_common_config.json,value = \n $configJson")

        // The asset is read and parsed on every call, with no caching. A parse error is caught and
        // yields an empty map.
        return try {
            GsonUtils.fromJson<Any>(configJson, HashMap::class.java) as Map<String, Any>
        } catch (e: Exception) {
            emptyMap()
        }
    }

    //save config to net cache on a background thread
    internal fun saveNetCache(cachePath: String, value: String) {
        // The write runs on a new thread and returns at once, so a read right after may still see
        // the previous file contents.
        thread {
            File(EvydEnvironment.getApp().cacheDir, cachePath).writeText(value)
        }
    }

    fun loadFromNetCache(): Map<String, Any> {
        // Only the evyd_common_config file is read, whichever key was saved. A missing or
        // zero-length file gives an empty map without decoding.
        val file = File(EvydEnvironment.getApp().cacheDir, "evyd_common_config")
        return if (file.exists().not() || file.length() == 0L) {
            emptyMap()
        } else {
            try {
                // Undoes saveNetCache: the Base64 text is decoded first, then the JSON is parsed.
                // A decode or parse error is caught and yields an empty map.
                val configJson = String(Base64.decode(file.readText(), Base64.DEFAULT))
                EvydLog.d2File(TAG, "load netache:evyd_common_config,value = \n $configJson")
                GsonUtils.fromJson<Any>(configJson, HashMap::class.java) as Map<String, Any>
            } catch (e: Exception) {
                emptyMap()
            }
        }
    }

    companion object {

        const val TAG = "GlobalConfigManager"
        const val DEFAULT_GOOGLE_FIT_PERMISSION_DATE_DAYS = 30 //数据权限处理时间，默认30天

        @JvmStatic
        val keyYiDun = "thirdparty.netease.yidun.captcha.enable"

        @JvmStatic
        val keySupplementRemote = "supplement_enable_remote"

        @JvmStatic
        val googleFit = "thirdparty.google.fit.enable"

        @JvmStatic
        val keyGoogleFitPermissionDataDays = "thirdparty.google.fit.permission.data.days"

        //取消or超时advisor呼入的时间,单位秒
        @JvmStatic
        val keyTrtcCallInWaitingSeconds = "hsd_trtc_callin_waitting_seconds"

        //信息中心轮询间隔时间,单位秒
        @JvmStatic
        val keyTrtcCallInPollIntervalSeconds = "hsd_trtc_callin_poll_interval_seconds"

        /**
         * Kotlin's lazy is synchronized by default and the constructor is private, so one instance
         * is built. The JvmName gives Java an instance() accessor next to getInstance().
         */
        @get:JvmName("instance")
        val instance: GlobalConfigManager by lazy { GlobalConfigManager() }

        @JvmStatic
        fun getInstance() = instance

        //易盾开关
        @JvmStatic
        @Synchronized
        fun yiDunSwitch(): Boolean {
            // These wrappers lock the companion object, then the getter locks the instance, so the
            // two locks are always taken in that order.
            return instance.getYiDunSwitch()
        }

        //google fit开关
        @Synchronized
        fun googleFitSwitch(): Boolean {
            // This wrapper and googleFitPermissionDataDays lack @JvmStatic, so Java reaches them
            // through the companion.
            return instance.getGoogleFitSwitch()
        }

        //google fit数据权限天数
        @Synchronized
        fun googleFitPermissionDataDays(): Int {
            return instance.getGoogleFitPermissionDataDays()
        }

        //supplementRemote开关
        @JvmStatic
        @Synchronized
        fun supplementRemote(): Boolean {
            return instance.getSupplementRemote()
        }

        /**
         * Clears the map and the yiDunSwitch memo under the instance lock. The other memo fields
         * and the cached file are kept, so the next yiDun lookup falls back to that file until a
         * new load merges in.
         */
        fun clean() {
            synchronized(instance) {
                instance.yiDunSwitch = null
                instance.evydCommonConfig.clear()
            }
        }

        /**
         * toIntOrDefault(null) -> 0
         * toIntOrDefault(123L) -> 123
         * toIntOrDefault(12.3) -> 12
         * toIntOrDefault("123") -> 123
         * toIntOrDefault("abc", 100) -> 100
         */
        private fun Any?.toIntOrDefault(default: Int = 0): Int {
            // Number.toInt truncates toward zero. The else branch parses toString(), so a Boolean
            // gives the default.
            return when {
                this == null -> default // null -> default
                this is Number -> toInt() // number -> int
                this is String -> this.toIntOrNull() ?: default // string -> int or default
                else -> toString().toIntOrNull() ?: default // other -> string -> int or default
            }
        }
    }
}
