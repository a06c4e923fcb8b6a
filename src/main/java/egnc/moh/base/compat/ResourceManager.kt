/*
 * Serves localized strings and configuration values that are downloaded from a server into a local
 * database, with an in-memory LRU cache in front and the app's packaged resources as the fallback.
 * fetchConfig and fetchConfigParams each request one config key and pass the body to parseWithSave
 * or saveConfigToDb. Those skip the work when the body's md5 matches the one stored in
 * SharedPreferences; otherwise they write rows on a coroutine, record the new md5, and then call
 * back. The stored md5 values also serve as markers that data has been saved at least once.
 * getString and getStringArray read the cache first, then the database through the Relation rows
 * that generateIndex builds from R classes, and finally the resources; the config getters read
 * ResConfig rows directly.
 */
package egnc.moh.base.compat

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.util.LruCache
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.Utils
import com.welvolor.log.EvydLog
import egnc.moh.base.config.Constants
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.database.DBHelper
import egnc.moh.base.database.res.entity.Relation
import egnc.moh.base.database.res.entity.ResConfig
import egnc.moh.base.database.res.entity.ResStr
import egnc.moh.base.net.ApiClient
import egnc.moh.base.utils.CommonUtils
import egnc.moh.base.utils.LocalJsonResolutionUtils
import egnc.moh.base.utils.MultiLanguageUtils
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResourceManager {

    companion object {
        private const val TAG = "UResourceManager"
        /**
         * Used twice: as the key sent to getConfig, and as the key in the response body under
         * which the per-name language maps sit.
         */
        internal val configKey = "android_multilingual_configuration"
        /**
         * Likewise the request key for parameters and the body key under which the parameter map
         * sits.
         */
        internal val configParamsKey = "base_config_params_312"

        // String cache keyed by resource id, sized by the UTF-8 byte length of each value
        private val poll = object : LruCache<Int, String>((1024 * 512)) {
            // A null value costs 0, so the 512 KiB budget counts only UTF-8 bytes; for example
            // "abc" costs 3 and "你好" costs 6.
            override fun sizeOf(key: Int, value: String?): Int {
                return value?.toByteArray()?.size ?: 0
            }
        }

        /**
         * With isFix, next fires exactly once: with 0 after a 3000 ms timeout, or with the result
         * of the request. Without isFix, next(0) runs synchronously before the request is sent,
         * and the request then only refreshes the database and cache in the background.
         */
        @JvmStatic
        fun fetchConfig(next: (cost: Long) -> Unit, isFix: Boolean) {
            // Offline: if a string md5 has ever been stored, the cache is built from the database
            // and the elapsed ms is reported; otherwise next gets 0.
            if (!NetworkUtils.isConnected()) {
                if (hasConfigRes()) {
                    next(initCache())
                } else {
                    next(0)
                }
                return
            }
            // The flag is shared by the timer and the callbacks, so whichever calls compareAndSet
            // first reports and the other is silenced.
            val flag = AtomicBoolean(false)
            val timer = Timer()
            val timerTask = object : TimerTask() {
                override fun run() {
                    if (flag.compareAndSet(false, true)) {
                        timer.cancel()
                        next.invoke(0)
                    }
                }
            }
            (ApiClient.create(ConfigService::class.java).getConfig(configKey) as Call<Map<String, Any>>).apply {
                // This runs before enqueue, so the 3000 ms timeout starts before the request is
                // sent.
                if (isFix) {
                    timer.schedule(timerTask, 3000)
                } else {
                    timer.cancel()
                    next.invoke(0)
                }
            }.enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(
                    call: Call<Map<String, Any>>,
                    response: Response<Map<String, Any>>
                ) {
                    // Stays -1 when the body is null or the status is not 200, which lets the
                    // caller tell those cases apart from a timeout (0) or a built cache (elapsed
                    // ms).
                    var cost = -1L
                    if (response.isSuccessful && response.code() == 200) {
                        response.body()?.apply {
                            // parseWithSave may call this lambda synchronously when the md5
                            // matches, or from a coroutine after inserting. initCache runs in both
                            // cases, even without isFix.
                            parseWithSave(this) {
                                cost = initCache()
                                if (isFix) {// after caching, notify unless the timer already has
                                    if (flag.compareAndSet(false, true)) {
                                        timer.cancel()
                                        next(cost)
                                    }
                                }
                            }
                        } ?: run {
                            if (isFix) {
                                if (flag.compareAndSet(false, true)) {
                                    timer.cancel()
                                    next(cost)
                                }
                            }
                        }
                    } else {
                        if (isFix) {
                            if (flag.compareAndSet(false, true)) {
                                timer.cancel()
                                next(cost)
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                    // The cache is still built from whatever the database already holds, and that
                    // build time is what the caller receives.
                    val l = initCache()
                    if (isFix) {
                        if (flag.compareAndSet(false, true)) {
                            timer.cancel()
                            next(l)
                        }
                    }
                    EvydLog.d2File(t)
                    Log.e(TAG, "error", t)
                }
            })
        }

        /**
         * Uses the same timing contract as fetchConfig, but next always receives 0.
         */
        @JvmStatic
        fun fetchConfigParams(next: (cost: Long) -> Unit, isFix: Boolean) {
            // Offline with no parameter md5 stored, saveConfigToDb(null) loads the bundled
            // config_params.json. Once an md5 exists, the database already holds parameters.
            if (!NetworkUtils.isConnected()) {
                if (TextUtils.isEmpty(
                        SPUtils.getInstance().getString(Constants.KEY_CONFIG_PARAMS_MD5)
                    )
                ) {
                    saveConfigToDb(null) {
                        next(0)
                    }
                } else {
                    next(0)
                }
                return
            }
            val flag = AtomicBoolean(false)
            val timer = Timer()
            val timerTask = object : TimerTask() {
                override fun run() {
                    if (flag.compareAndSet(false, true)) {
                        timer.cancel()
                        next.invoke(0)
                    }
                }
            }
            (ApiClient.create(ConfigService::class.java).getConfig(configParamsKey) as Call<Map<String, Any>>).apply {
                if (isFix) {
                    timer.schedule(timerTask, 3000)
                } else {
                    timer.cancel()
                    next.invoke(0)
                }
            }.enqueue(object : Callback<Map<String, Any>> {
                override fun onResponse(
                    call: Call<Map<String, Any>>,
                    response: Response<Map<String, Any>>
                ) {
                    if (response.isSuccessful && response.code() == 200) {
                        val body = response.body()
                        // A null body is allowed: saveConfigToDb treats it like a failure and
                        // falls back to the bundled file only if nothing has been stored yet.
                        saveConfigToDb(body) {
                            if (isFix) {// after saving, notify unless the timer already has
                                if (flag.compareAndSet(false, true)) {
                                    timer.cancel()
                                    next(0)
                                }
                            }
                        }
                    } else {
                        saveConfigToDb(null) {
                            if (isFix) {
                                if (flag.compareAndSet(false, true)) {
                                    timer.cancel()
                                    next(0)
                                }
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                    saveConfigToDb(null) {
                        if (isFix) {
                            if (flag.compareAndSet(false, true)) {
                                timer.cancel()
                                next(0)
                            }
                        }
                    }
                }
            })
        }

        /**
         * Becomes true only after parseWithSave has stored an md5 for a body that produced rows.
         */
        private fun hasConfigRes(): Boolean {
            return !TextUtils.isEmpty(
                SPUtils.getInstance().getString(Constants.KEY_CONFIG_STRING_MD5)
            )
        }

        /**
         * Runs synchronously on the caller's thread and returns elapsed ms. Existing entries are
         * overwritten, not cleared. Rows whose chosen column is null are skipped, so those ids
         * fall through to the database lookup in getString.
         */
        @JvmStatic
        internal fun initCache(): Long {
            val time = System.currentTimeMillis()
            val cacheData = DBHelper.db.cacheDao.cacheData
            val language = CommonUtils.getLanguage(
                EvydEnvironment.getApp().resources.configuration.locale
            )
            cacheData.forEach {
                // Only "en", "zh" and "ms" select their own column. Any other result from
                // getLanguage uses the row's value column.
                val value = when (language) {
                    "en" -> {
                        it.en
                    }
                    "zh" -> {
                        it.zh
                    }
                    "ms" -> {
                        it.ms
                    }
                    else -> it.value
                }
                value?.let { v ->
                    poll.put(it.id, v)
                }
            }
            return System.currentTimeMillis() - time
        }

        /**
         * Calls done immediately when the body is null or empty, or when a non-empty stored md5
         * equals body["md5"]. For example, stored "x" and body md5 "x" skip the work, while an
         * empty stored md5 always parses. Otherwise done runs on a coroutine after the insert.
         */
        @JvmStatic
        internal fun parseWithSave(body: Map<String, Any>?, done: () -> Unit) {
            val md5 = SPUtils.getInstance().getString(Constants.KEY_CONFIG_STRING_MD5)
            if (body?.isNotEmpty() == true) {
                if (!TextUtils.isEmpty(md5) and (md5 == body["md5"])) {
                    done()
                    return
                }
            } else {
                done()
                return
            }
            // done runs after await even when the async block returned early. In those cases the
            // md5 is not saved, so the next response is parsed again.
            GlobalScope.launch {
                val list = ArrayList<ResStr>()
                async {
                    val data: Map<String, Any>? = body[configKey] as Map<String, Any>?
                    data?.apply {
                        val keys = this.keys
                        val size = keys.size
                        list.ensureCapacity(size)
                        val res = EvydEnvironment.getApp().resources
                        // On API 24 and above, the first locale of the configured list is used.
                        val locale = if (Build.VERSION.SDK_INT >= 24) {
                            res.configuration.locales.get(0)
                        } else {
                            res.configuration.locale
                        }
                        // The scalar branch below picks defaultValue by this raw language code.
                        // The list branch uses CommonUtils.getLanguage(locale) instead.
                        val key = locale.language
                        // Each entry maps a resource name to a map of language codes to either a
                        // string or a list of strings.
                        keys.forEach { name ->
                            val multilingualMap = this[name] as Map<String, Any>?
                            multilingualMap?.apply {
                                val en = this["en"]
                                val ms = this["ms"]
                                val zh = this["zh"]
                                val resStr = ResStr()
                                // If any language holds a list, the entry is stored as array text.
                                // For example, en=["a","b"] becomes ["a","b"] as JSON text. A
                                // language that is absent or holds non-strings makes returnList
                                // throw, and the catch leaves that field null.
                                if (en is List<*> || ms is List<*> || zh is List<*>) {
                                    resStr.name = name
                                    try {
                                        resStr.en = JSONArray(en.returnList()).toString()
                                    } catch (e: Exception) {
                                    }
                                    try {
                                        resStr.ms = JSONArray(ms.returnList()).toString()
                                    } catch (e: Exception) {
                                    }
                                    try {
                                        resStr.zh = JSONArray(zh.returnList()).toString()
                                    } catch (e: Exception) {
                                    }
                                    // defaultValue holds the list for the language current at
                                    // parse time, or en when that language is absent; it stays
                                    // unset when the chosen value is not a list.
                                    try {
                                    val any = this[CommonUtils.getLanguage(locale)]
                                    if (null == any) {
                                        resStr.defaultValue = JSONArray(en.returnList()).toString()
                                    } else {
                                        resStr.defaultValue = JSONArray(any.returnList()).toString()
                                    }
                                    } catch (e: Exception) {
                                    }
                                } else {
                                    // For scalar entries, defaultValue is the current language's
                                    // string, or en when it is missing or empty. For example, key
                                    // "ms" with ms="" gives en. A non-String value under key makes
                                    // the cast throw, which leaves defaultValue null while name
                                    // and the languages are already set.
                                    try {
                                        resStr.name = name
                                        resStr.en = en?.toString()
                                        resStr.ms = ms?.toString()
                                        resStr.zh = zh?.toString()
                                        val string = this[key] as String?
                                        resStr.defaultValue = if (null == string || string.isEmpty()) {
                                            en?.toString()
                                        } else {
                                            string.toString()
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                                // The row is added even when every field failed to parse.
                                list.add(resStr)
                            }
                        }
                    } ?: return@async
                    val resStrDao = DBHelper.db.resStrDao()
                    // No rows means no insert and no md5 update.
                    if (list.isEmpty()) {
                        return@async
                    }
                    resStrDao.insertAll(*list.toTypedArray())
                    // The md5 is recorded only after the insert returns. A non-string md5 leaves
                    // the stored value unchanged.
                    body?.let {
                        if (it.isNotEmpty()) {
                            (it["md5"] as? String?)?.apply {
                                SPUtils.getInstance().put(Constants.KEY_CONFIG_STRING_MD5, this)
                            }
                        }
                    }
                }.await()
                done()
            }
        }

        /**
         * Does nothing when the body's md5 matches the stored one, or when the body is null or
         * empty and an md5 is already stored. A non-empty body uses body[configParamsKey], or an
         * empty map if that key is missing. A null or empty body with nothing stored loads the
         * bundled asset. In every case done is called on a coroutine after the async block.
         */
        @JvmStatic
        internal fun saveConfigToDb(body: Map<String, Any>?, done: () -> Unit) {
            // Read before launching, so the comparison uses the md5 as it was when the call was
            // made.
            val oldMd5 = SPUtils.getInstance().getString(Constants.KEY_CONFIG_PARAMS_MD5)
            GlobalScope.launch {
                async {
                    var map: Map<String, Any>? = null
                    if (body?.isNotEmpty() == true) {
                        if (!TextUtils.isEmpty(oldMd5) and (oldMd5 == body["md5"])) {
                            return@async
                        } else {
                            // A missing key yields an empty map, which ends at the isEmpty check
                            // below without saving the md5.
                            map = body[configParamsKey] as Map<String, Any>? ?: HashMap()
                        }
                    } else {
                        if (!TextUtils.isEmpty(oldMd5)) {
                            return@async
                        } else {
                            // Gson parses untyped JSON numbers as Double, so a 3 in this file is
                            // stored as "3.0".
                            val json = LocalJsonResolutionUtils.getJson(
                                Utils.getApp(), "config/config_params.json"
                            )
                            map = GsonUtils.fromJson(
                                json,
                                HashMap::class.java
                            ) as Map<String, Any>
                        }
                    }
                    (map)?.apply {
                        // An empty map writes nothing and leaves the md5 unchanged, so the next
                        // call tries again.
                        if (this.isEmpty()) {
                            return@async
                        }
                    } ?: return@async
                    val list = ArrayList<ResConfig>()
                    list.ensureCapacity(map.size)
                    map.keys.forEach { key ->
                        var values: String
                        val any = map[key]
                        // Lists are stored as JSON array text, which getConfigListByKey parses
                        // back. Any other value is stored as its text.
                        if (any is List<*>) {
                            values = JSONArray(any.toTypedArray()).toString()
                        } else {
                            // A null value becomes the text "null".
                            values = any.toString()
                        }
                        list.add(ResConfig().apply {
                            name = key
                            defaultValue = values
                        })
                    }
                    DBHelper.db.resConfigDao().apply { if (!list.isEmpty()) this.insertAll(*list.toTypedArray()) }
                    // The bundled-file path has a null body, so no md5 is stored. Every later call
                    // without a valid body reloads the file.
                    body?.let {
                        if (it.isNotEmpty()) {
                            (it["md5"] as? String?)?.apply {
                                SPUtils.getInstance().put(Constants.KEY_CONFIG_PARAMS_MD5, this)
                            }
                        }
                    }
                }.await()
                done()
            }
        }

        @Synchronized
        @JvmStatic
        fun generateIndex(clazzArray: Array<Class<*>>) {
            if (clazzArray.isEmpty()) {
                return
            }
            clazzArray.forEach {
                val canonicalName = it.canonicalName
                // Expects nested R classes: "com.app.R.string" passes, while "com.app.R" fails. A
                // throw stops the loop, but classes already visited have launched their
                // coroutines.
                if (!canonicalName.contains(".R.")) {
                    throw RuntimeException("Must be x.x.R.")
                }
                GlobalScope.launch {
                    val fields = it.fields
                    val list = ArrayList<Relation>()
                    val length = fields.size
                    // Fields whose value is not an Int, such as int[] fields, fail the cast and
                    // are skipped by the catch.
                    for (i in 0 until length) {
                        try {
                            val name = fields[i].name
                            val resId = fields[i].get(null) as Int
                            val relation = Relation()
                            relation.resId = resId
                            relation.name = name
                            list.add(relation)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    val relationDao = DBHelper.db.relationDao()
                    // These rows map a resource id to its field name, which getStringFromDB uses
                    // to find the ResStr of the same name.
                    relationDao.insertAll(*list.toTypedArray())
                }
            }
        }

        /**
         * Offline with no string md5 stored, the resource is returned directly and the cache is
         * not touched. Otherwise it looks up the cache, then the database, then the resource, and
         * caches the result. Cached values are not checked against the language, so clearCache is
         * needed after a language change.
         */
        @JvmStatic
        fun getString(context: Context, id: Int): String {
            val resources = context.resources
            if (!NetworkUtils.isConnected() && TextUtils.isEmpty(
                    SPUtils.getInstance().getString(Constants.KEY_CONFIG_STRING_MD5)
                )
            ) {
                return resources.getString(id)
            }
            val l = System.currentTimeMillis()
            var string = poll.get(id)
            if (string == null) {
                val currentLanguage = MultiLanguageUtils.getCurrentLanguage(context)
                string = getStringFromDB(resources, id, currentLanguage.language)
                // Null means there is no relation, no ResStr, or a null column. An empty database
                // string is returned as it is.
                if (string == null) {
                    string = resources.getString(id)
                }
                poll.put(id, string)
                Log.e(TAG, "${id} db cost:${System.currentTimeMillis() - l}")
            } else {
                Log.e(TAG, "${id} db cost:${System.currentTimeMillis() - l}")
            }
            return string
        }

        @JvmStatic
        fun getString(context: Context, id: Int, vararg formatArgs: Any): String {
            val resources = context.resources
            if (!NetworkUtils.isConnected() && TextUtils.isEmpty(
                    SPUtils.getInstance().getString(Constants.KEY_CONFIG_STRING_MD5)
                )
            ) {
                return resources.getString(id, *formatArgs)
            }
            val l = System.currentTimeMillis()
            var string = poll.get(id)
            if (string?.isNotEmpty() == true) {
                val currentTimeMillis = System.currentTimeMillis()
                val format = format(resources, string, *formatArgs)
                Log.e(TAG, "${id} db cost:${currentTimeMillis - l}")
                return format
            }
            val currentLanguage = MultiLanguageUtils.getCurrentLanguage(context)
            val tmpStr = getStringFromDB(resources, id, currentLanguage.language)
            string = if (tmpStr.isNullOrEmpty()) {
                resources.getString(id)
            } else {
                tmpStr
            }
            poll.put(id, string)
            val currentTimeMillis = System.currentTimeMillis()
            val format = format(resources, string, *formatArgs)
            Log.e(TAG, "${id} db cost:${currentTimeMillis - l}")
            return format
        }

        /**
         * Formats with the resources' locale, so "%.1f" with 1.5 gives "1,5" in a locale that uses
         * a decimal comma.
         */
        private fun format(resources: Resources, value: String, vararg formatArgs: Any): String {
            val format = if (Build.VERSION.SDK_INT >= 24) {
                String.format(resources.configuration.locales.get(0), value, *formatArgs)
            } else {
                String.format(resources.configuration.locale, value, *formatArgs)
            }
            return format
        }

        /**
         * For arrays, the cache and database hold JSON array text. A missing, empty or unparsable
         * value falls back to the resource array, which is then cached.
         */
        @JvmStatic
        fun getStringArray(context: Context, id: Int):Array<String> {
            val resources = context.resources
            if (!NetworkUtils.isConnected() && TextUtils.isEmpty(
                    SPUtils.getInstance().getString(Constants.KEY_CONFIG_STRING_MD5)
                )
            ) {
                return resources.getStringArray(id)
            }
            var string = poll.get(id)
            if (string == null || string.isEmpty()) {
                val currentLanguage = MultiLanguageUtils.getCurrentLanguage(context)
                string = getStringFromDB(resources, id, currentLanguage.language)
                if (string == null || string.isEmpty()) {
                    return parseArrayToCache(resources, id)
                }
                poll.put(id, string)
            }
            return try {
                val jsonArray = JSONArray(string)
                val len = jsonArray.length()
                if (len <= 0) {
                    parseArrayToCache(resources, id)
                } else {
                    val list = ArrayList<String>()
                    for (i in 0 until len) {
                        list.add(jsonArray.getString(i))
                    }
                    // Each call parses the cached text into a new array, so callers can modify the
                    // result without affecting the cache.
                    return list.toTypedArray()
                }
            }catch (e:Exception){
                Log.e(TAG,"Config data parse error",e)
                return parseArrayToCache(resources, id)
            }
        }

        /**
         * Caches the resource array as JSON text, so the next call parses from the cache instead
         * of querying the database again. For example, {"a","b"} is cached as ["a","b"].
         */
        private fun parseArrayToCache(resources: Resources, id: Int):Array<String>{
            val stringArray = resources.getStringArray(id)
            val jsonString = GsonUtils.toJson(stringArray)
            poll.put(id,jsonString)
            return stringArray
        }

        /**
         * Resolves id to a field name through Relation, then to a ResStr by that name. The
         * lowercased language picks a column, so "ZH" becomes "zh" and selects zh. Other codes,
         * such as "fr", get defaultValue, which holds the language that was current at parse time.
         */
        @JvmStatic
        private fun getStringFromDB(res: Resources, id: Int, multiSetting: String): String? {
            val db = DBHelper.db
            val relation = db.relationDao().getRelationById(id)
            val language = multiSetting
            relation?.let {
                val resStr = db.resStrDao().getResStrByName(relation.name)
                resStr?.let {
                    var key = language.lowercase()
                    if (res.configuration.locale.language == key) {
                        key = res.configuration.locale.language
                    }
                    return when (key) {
                        "en" -> {
                            resStr.en
                        }
                        "ms" -> {
                            resStr.ms
                        }
                        "zh" -> {
                            resStr.zh
                        }
                        else -> resStr.defaultValue
                    }
                }
            }
            return null
        }

        /**
         * An empty key gives "". Otherwise the stored text is returned, or defaultValue as text,
         * or "". For example, a missing key with default 5 returns "5".
         */
        @JvmStatic
        fun getConfigByKey(key: String, defaultValue: Any?): String {
            if (key.length == 0) {
                return ""
            }
            val name =
                DBHelper.db.resConfigDao().getResStrByName(key)?.defaultValue ?: defaultValue ?: ""
            return name.toString()
        }

        @JvmStatic
        fun getConfigListByKey(key: String): List<Any> {
            var list = ArrayList<Any>()
            if (key.length == 0) {
                return list
            }
            try {
                val defaultValue =
                    DBHelper.db.resConfigDao().getResStrByName(key)?.defaultValue
                defaultValue?.let {
                    val jsonArray = JSONArray(it)
                    val len = jsonArray.length()
                    if (len <= 0) {
                        return list
                    }
                    for (i in 0 until len) {
                        // Elements keep the types JSONArray gives them, such as String, Integer or
                        // JSONObject, rather than being converted to strings.
                        list.add(jsonArray.get(i))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return list
        }

        /**
         * Clears only the memory cache. The database is untouched, so the next getString reloads
         * each id for the current language.
         */
        @JvmStatic
        fun clearCache() {
            poll.evictAll()
        }
    }
}

// Throws when the value is null, not a list, or holds non-string items
private fun Any?.returnList(): Array<String> {
    // Each call site wraps this in try, so a throw only leaves that one field unset.
    return (this as List<String>).toTypedArray()
}
