/*
 * Fetches a named remote configuration through Retrofit's ConfigService and hands back LiveData
 * holding only the entry for the requested key. innerLoadConfigData turns the callback into
 * LiveData of a {code, message, data} map built with genCommonModel or errorModel;
 * loadConfigDataWithHandleError maps that, toasting the message when the code is not 0, and
 * extracts data[configKey]. A non-empty entry is written on an IO coroutine to
 * cacheDir/config_cache/<key>.json, with its md5 and path kept in the "api.cfg" SPUtils store. A
 * missing entry falls back to that file.
 */
package egnc.moh.base.model.config

import android.text.TextUtils
import android.widget.Toast

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map

import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils
import com.google.gson.reflect.TypeToken

import egnc.moh.base.compat.ConfigService
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.net.ApiClient

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class CommonConfigModel : ViewModel() {
    private val service: ConfigService = ApiClient.create(ConfigService::class.java)
    /**
     * 存放 配置信息实体（经过处理过的真正端上需要的配置数据） 的吧？
     */
    private val configData = MutableLiveData<Map<String, Any?>>()


    /**
     *  外部调用方法
     */
    fun loadConfigData(configKey:String, useLocal:Boolean = true):LiveData<Map<String, Any?>>{
        val loadConfigData = if (useLocal) {
            service.getConfig(configKey)
        } else {
            //TODO 需要修改为新的
            service.getConfig(configKey)
        }
        // The cast is unchecked, so the body type is not verified at this point.
        @Suppress("UNCHECKED_CAST")
        return loadConfigDataWithHandleError(configKey, loadConfigData as Call<Map<String, Any?>>, useLocal)
    }

    /**
     * 处理LiveData 的从Retrofit 获取的配置内容进行处理：1.如果有错误先会 Toast，然后再将返回来的内容处理只拿 configKey 那部分的内容然后进行缓存
     * 否则就用之前的缓存或者直接返回 emptyMap()
     */
    private fun loadConfigDataWithHandleError(configKey:String, call:Call<Map<String, Any?>>, useLocal:Boolean = true):LiveData<Map<String, Any?>>{
      // Every call maps its own LiveData, so each returned LiveData sees only its own response.
      return  innerLoadConfigData(call).map {
            // Only code 0 passes, which innerLoadConfigData sets for every 2xx response; HTTP
            // error codes and network failures both show a toast.
            if (!isSuccess(it)) {
                // A missing or non-String message yields a toast with empty text.
                val message = try {
                    it["message"] as String
                } catch (e: Exception) {
                    ""
                }
                Toast.makeText(EvydEnvironment.getApp(), message, Toast.LENGTH_SHORT).show()
            }

            try {
                val data = if (useLocal) {
                    // For HTTP errors Retrofit's body() is null, so data and curEnvData are null
                    // and the file cache is read instead.
                    val data = it["data"] as Map<String, Any?>?
                    var curEnvData = data?.get(configKey)
                    // Only a missing entry or one whose toString() is empty reads the file cache.
                    // Otherwise the whole response data map is passed on for caching.
                    if (curEnvData == null || TextUtils.isEmpty(curEnvData.toString())) {
                        // Example: with key "app" and data {md5: "m", app: {...}}, the entry is
                        // non-empty, so the whole map goes to saveCacheByKey, which writes
                        // data["app"] to app.json and "m" to api.cfg.
                        curEnvData = getCacheByKey(configKey)
                    } else {
                        data?.let { it1 -> saveCacheByKey(configKey, it1) }
                    }
                    // An entry that is not a Map, such as a plain string, makes this cast throw,
                    // and the catch returns an empty map.
                    curEnvData as Map<String, Any?>
                    // An empty result, for instance from a missing cache file, removes the api.cfg
                    // record for this key.
                    if (curEnvData.isEmpty()) {
                        clearConfig(configKey)
                    }
                    curEnvData
                } else {
                    // This path neither reads nor writes the cache; null data or a non-Map entry
                    // throws into the catch.
                    val data = it["data"] as Map<String, Any?>?
                    data!![configKey] as Map<String, Any?>
                }
                data
            } catch (e: Exception) {
                // Every extraction failure ends as an empty map, so observers cannot tell a failed
                // load from an empty configuration.
                emptyMap<String, Any?>()
            }

        }

    }

    internal fun clearConfig(key:String){
        SPUtils.getInstance("api.cfg").remove(key)
    }


    /**
     * A new LiveData per call keeps responses apart; postValue is used because it accepts values
     * from any thread.
     */
    private fun innerLoadConfigData(call: Call<Map<String, Any?>>):LiveData<Map<String, Any?>>{
        val result = MutableLiveData<Map<String, Any?>>()
        call.enqueue(object :Callback<Map<String, Any?>>{
            override fun onResponse(
                call: Call<Map<String, Any?>>,
                response: Response<Map<String, Any?>>
            ) {
                // A success forces code 0 and "ok"; an error keeps the HTTP code, such as 404, so
                // isSuccess rejects it.
                if (response.isSuccessful){
                    val genCommonModel = genCommonModel(0, "ok", response.body())
                    result.postValue(genCommonModel)
                }else{
                    val genCommonModel = genCommonModel(response.code(), response.message(), response.body())
                    result.postValue(genCommonModel)
                }
            }

            override fun onFailure(call: Call<Map<String, Any?>>, t: Throwable) {
                // The throwable's message becomes the message, or "unkown error:-1000012" when it
                // is null.
                result.postValue(errorModel(-1000012, t))

            }
        })
        return result
    }
    /**
     * Returns null when no api.cfg record exists or it is not valid JSON, and "" when the record
     * has no md5.
     */
    fun getCacheMd5(key:String):String?{
        return loadConfigByKey(key)?.optString("md5")
    }

    /**
     * 读取路径下 cache 文件夹的 缓存文件
     */
    internal fun getCacheByKey(key:String):Map<String, Any?>{
        // This path must match the one saveCacheByKey writes to.
        val file =  File(EvydEnvironment.getApp().cacheDir.absolutePath, "config_cache")
        val file1 = File(file, key + ".json")
        // A missing file yields an empty map, which leads the caller to call clearConfig.
        if(!file1.exists()){
            return emptyMap()
        }
        val type = object : TypeToken<Map<String, Any?>>() {}.type
        val fromJson: Map<String, Any?> =
            GsonUtils.fromJson(
                FileIOUtils.readFile2String(file1),
                type
            )
        return fromJson
    }

    /**
     * 保存相应的 configKey 相应的内容
     */
    internal fun saveCacheByKey(key:String, data:Map<String, Any?>){
        // The write is asynchronous, so a read straight after this call can still see the previous
        // file.
        GlobalScope.launch(Dispatchers.IO) {
            val md5 = data["md5"]
            // Only the entry for this key goes to the file; the md5 comes from the same response
            // map.
            val asymmetricData = data[key]
            val file =  File(EvydEnvironment.getApp().cacheDir.absolutePath, "config_cache")
            if(!file.exists()){
                file.mkdirs()
            }
            val file1 = File(file, key + ".json")
            FileIOUtils.writeFileFromString(file1, GsonUtils.toJson(asymmetricData))
            // The stored path is informational, since getCacheByKey rebuilds the path itself.
            val dataNeeded = mutableMapOf<String, Any?>("md5" to md5,
                "path" to file1.absolutePath)
            SPUtils.getInstance("api.cfg").put(key, GsonUtils.toJson(dataNeeded))
        }
    }

    private fun loadConfigByKey(key: String):JSONObject?{
        // SPUtils returns "" for a missing key, and JSONObject("") throws, so this gives null.
        val loadConfig = SPUtils.getInstance("api.cfg").getString(key)
        return try {
            JSONObject(loadConfig)
        } catch (e: Exception) {
            null
        }
    }
}
