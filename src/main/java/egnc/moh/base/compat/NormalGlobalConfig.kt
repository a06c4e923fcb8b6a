/*
 * Loads one typed configuration entry, named by key, from three sources: the server, a Base64 file
 * in the app cache directory, and a JSON file under assets/config. load() starts an asynchronous
 * request. A found entry is written to the cache file on a background thread and parsed into type;
 * a missing entry or a failure falls back to the config getter. The getter tries the cache, then
 * assets, only while nothing is held, and keeps the result in data. Later reads return that same
 * object until a finished request replaces it.
 */
package egnc.moh.base.compat

import android.util.Base64
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.Utils
import com.welvolor.log.EvydLog
import com.google.gson.Gson
import egnc.moh.base.config.EvydEnvWrapper
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.net.ApiClient
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.base.utils.LocalJsonResolutionUtils
import java.io.File
import kotlin.concurrent.thread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

private const val TAG = "GlobalConfigManager"

class NormalGlobalConfig<T>(override val key: String, private val type: Class<T>) : IGlobalConfig<T> {

    /**
     * Null until some source yields a value; only the network callback and the config getter set
     * it.
     */
    private var data: T? = null
    override fun load() {
        try {
            loadConfigByKeyFromNet(key) {
                // Runs after load() has returned, once the request completes. A missing key or a
                // failed request gives null, which falls back to config; config only reads the
                // cache or assets while data is still null.
                data = it ?: config
            }
        } catch (e: Exception) {
            // Only exceptions thrown while creating or enqueuing the request land here; request
            // failures arrive later through onFailure.
            if (!EvydEnvWrapper.isProd()) {
                e.printStackTrace()
            }
        }
    }

    override val config: T?
        get() {
        try {
            if (data == null) {
                data = loadFromNetCache(key) ?: loadFromAsserts(key)
            }
        } catch (e: Exception) {
            if (!EvydEnvWrapper.isProd()) {
                e.printStackTrace()
            }
        }
        return data
    }

    private fun loadConfigByKeyFromNet(key: String, callback: (T?) -> Unit) {
        val apiClient = ApiClient.create(ConfigService::class.java)
        apiClient.getConfig(key).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                EvydLog.d2File(TAG, "success :" + response.body())
                // The body is treated as a map from config keys to entries, and only the entry
                // under key is used: with key "k" and body {"k":{"a":1}}, body becomes the inner
                // object {"a":1}.
                val body = (response.body() as Map<String, Any?>?)?.get(key)
                // The generic map entry is turned back into JSON so it can be stored as text and
                // then parsed into the target type.
                val bodyStr = Gson().toJson(body)
                if (body == null) {
                    callback.invoke(null)
                    return
                }
                // 保存网络缓存
                EvydLog.d2File(TAG, "save netache:$key,value = \n $body")
                // The cache write starts before the parsed value is handed back and runs on its
                // own thread, so the file may not yet exist when the callback runs.
                saveNetCache(key, Base64.encodeToString(bodyStr.toByteArray(), Base64.DEFAULT))
                callback.invoke(Gson().fromJson(bodyStr, type))
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                if (!EvydEnvWrapper.isProd()) {
                    EvydLog.d2File(TAG, listOf("fail : \n", ExceptionUtils.convert(t)))
                }
                callback.invoke(null)
            }
        })
    }

    private fun loadFromAsserts(key: String): T? {
        // 读取 assets 中的默认配置
        val path = "config/$key.json"
        // Default config ships with the app at assets/config/<key>.json; a parse failure returns
        // null, so config can still be null after every source is tried.
        val configJson = LocalJsonResolutionUtils.getJson(Utils.getApp(), path)
        EvydLog.d2File(TAG, "assert:$path,value = \n $configJson")
        return try {
            GsonUtils.fromJson(configJson, type)
        } catch (e: Exception) {
            if (!EvydEnvWrapper.isProd()) {
                e.printStackTrace()
            }
            null
        }
    }

    internal fun saveNetCache(cachePath: String, value: String) {
        // Each call writes on a new thread and replaces any earlier file named cachePath inside
        // the cache directory.
        thread {
            val appCache = EvydEnvironment.getApp().cacheDir
            File(appCache, cachePath).writeText(value)
        }
    }

    private fun loadFromNetCache(key: String): T? {
        val currentCache = File(EvydEnvironment.getApp().cacheDir, key)
        // With no cached file, e.g. before the first successful request, the getter falls through
        // to assets.
        if (!currentCache.exists()) {
            return null
        }
        // 网络配置文件为空，跳过
        if (currentCache.length() == 0L) {
            return null
        }

        // 缓存读取的资源是base64 字符串
        return try {
            // Reverses the Base64 text written by saveNetCache; malformed content throws and
            // yields null.
            val configInNetCache = String(Base64.decode(currentCache.readText(), Base64.DEFAULT))
            EvydLog.d2File(TAG, "load netache:$key,value = \n $configInNetCache")
            GsonUtils.fromJson(configInNetCache, type)
        } catch (e: Exception) {
            if (!EvydEnvWrapper.isProd()) {
                e.printStackTrace()
            }
            null
        }
    }

}
