/*
 * Bridges Flutter calls to native HTTP requests and hands each result back through a
 * MethodChannel.Result. register() links five event names to handlers. The get, put, post and
 * uploadS3 handlers each build an OkHttp Request from the params map, and all of them funnel into
 * sendRequest. A SendRequestCallback then turns the response into a map; along the way it calls
 * back into clearUserToken and logoutBy401. The helpers convertJSONObject and convertJSONArray
 * turn org.json trees into plain maps and lists that the Flutter codec can carry.
 */
package egnc.moh.base.net

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ThreadUtils
import com.welvolor.mobile.scheme.EVYDScheme

import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.model.Model
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.model.BaseBean

import io.flutter.plugin.common.MethodChannel

import java.io.File

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

import org.json.JSONArray
import org.json.JSONObject

class FlutterApiClient {
    /**
     * The JVM builds holder the first time SingletonHolder is touched, so a single shared client
     * is created lazily.
     */
    private object SingletonHolder {
        val holder = FlutterApiClient()
    }

    companion object {
        /**
         * JvmName makes Java see the getter as instance(); getInstance() is a second way in for
         * Java callers.
         */
        @get:JvmName("instance")
        val instance = SingletonHolder.holder
        @JvmStatic fun getInstance() = instance
    }


    /**
     * Each registered name routes to its matching private handler with the params map and the
     * Result. "env.baseUrl" ignores its params.
     */
    fun register() {
        EVYDScheme.getInstance().registerNativeEvent("api.get") { params, result ->
            get(params, result)
        }
        EVYDScheme.getInstance().registerNativeEvent("api.put") { params, result ->
            put(params, result)
        }
        EVYDScheme.getInstance().registerNativeEvent("api.post") { params, result ->
            post(params, result)
        }
        EVYDScheme.getInstance().registerNativeEvent("api.uploadS3") { params, result ->
            uploadS3(params, result)
        }
        EVYDScheme.getInstance().registerNativeEvent("env.baseUrl") { _, result ->
            callbackEnvBaseUrl(result)
        }
    }

    /**
     * Converts recursively: nested objects become maps, nested arrays become lists, and every
     * other element is added as it stands. For example, [1,{"a":2}] becomes [1, {a=2}].
     */
    private fun convertJSONArray(json: JSONArray): List<Any> {
        val list = ArrayList<Any>()
        val size = json.length()
        // An empty array yields an empty list right away.
        if (json.length() == 0) {
            return list
        }
        for (i in 0 until size) {
            when (val o = json.get(i)) {
                is JSONObject -> {
                    val v = convertJSONObject(o)
                    list.add(v)
                }
                is JSONArray -> {
                    val v = convertJSONArray(o)
                    list.add(v)
                }
                else -> {
                    list.add(o)
                }
            }
        }
        return list
    }

    /**
     * The LinkedHashMap keeps keys in iteration order. For example, {"a":[1,{"b":true}]} becomes
     * {a=[1, {b=true}]}.
     */
    fun convertJSONObject(json: JSONObject): Map<String, Any> {
        val map = LinkedHashMap<String, Any>()
        val keys = json.keys()
        for (key in keys) {
            key?.let {
                // A JSON null comes back from opt as JSONObject.NULL. It falls to the else branch
                // and is stored unchanged.
                val o = json.opt(it)
                when (o) {
                    is JSONObject -> {
                        val v = convertJSONObject(o)
                        map[it] = v
                    }
                    is JSONArray -> {
                        val v = convertJSONArray(o)
                        map[it] = v
                    }
                    else -> {
                        map[it] = o
                    }
                }
            }
        }
        return map
    }

    /**
     * 401 登出后跳转到登录页面并携带上一次的token
     */
    fun logoutBy401() {
        // Does nothing when no user is logged in, so repeated 401 responses trigger the logout and
        // login navigation only while a session exists.
        if (AccountManager.getInstance().isLogin()) {
            AccountManager.getInstance().logout()
            val lastToken = AccountManager.getInstance().getTokenString()
            val uri =
                EVYDScheme.getInstance().getProtocol() + "://page/login?lastToken=${lastToken}"
            // Posting to the main handler makes the login page URI get processed on the main
            // thread, whichever thread called this.
            ThreadUtils.getMainHandler().post {
                EVYDScheme.getInstance().process(uri, null)
            }
        }
    }

    /**
     * Acts only on responses whose URL begins with the base URL plus the reset-password login
     * path; every other URL returns at once.
     */
    internal fun clearUserToken(url: String, body: String) {
        // A successful reset-password login response carries user data that is stored again
        val resetPwdUrl =
            EvydEnvironment.getBaseUrl() + "/api/wlapp-user/auth/login_for_reset_pwd"
        if (url.trim().startsWith(resetPwdUrl)) {
            val baseBean: BaseBean<Model.UserData> =
                GsonUtils.fromJson(body, UserDataTypeToken().getType())
            if (baseBean.isSuccess) {
                AccountManager.getInstance().updateUserData(baseBean.data)
                val userInfo = AccountManager.getInstance().getCurrentUser()
                // The Firebase tracking id is updated only when the stored user has a non-empty
                // userId.
                if (userInfo != null && userInfo.userId?.isNotEmpty() == true) {
                    EvydEnvironment.updateFireBaseTrackUserId(userInfo.userId)
                }
            }
        }
    }

    private fun get(params: Map<String, Any?>, result: MethodChannel.Result) {
        // With no "url" entry, the environment base URL is used, and "path" is appended to it as
        // text.
        val url = params["url"]?.toString() ?: getBaseUrl()
        val path = params["path"]
        val requestParams = params["params"]
        val header = params["header"]
        val request = Request.Builder()
            .let {
                // The joined string must parse as an HTTP or HTTPS URL; otherwise the !! throws.
                val httpUrl = "$url$path".toHttpUrlOrNull()!!.newBuilder()
                if (requestParams is Map<*, *>) {
                    // Each entry becomes a query parameter using toString(). For example,
                    // {"page":1,"q":"x"} adds ?page=1&q=x.
                    requestParams.forEach { (t, u) -> httpUrl.addQueryParameter(t.toString(), u.toString()) }
                }
                it.url(httpUrl.build())
            }.let {
                if (header is Map<*, *>) {
                    // A null header name or value is sent as an empty string.
                    header.forEach { (t, u) ->
                        it.addHeader(
                            t?.toString() ?: "",
                            u?.toString() ?: ""
                        )
                    }
                }
                it
            }
            .build()
        sendRequest(request, result)
    }

    private fun put(params: Map<String, Any?>, result: MethodChannel.Result) {
        val url = params["url"]?.toString() ?: getBaseUrl()
        val path = params["path"]
        val requestParams = params["params"]
        val header = params["header"]
        // The params value is serialized to JSON by Gson and sent as a UTF-8 JSON PUT body. When
        // params is missing, the empty string is serialized, giving the JSON text "".
        val request = Request.Builder()
            .url("$url$path")
            .put(
                RequestBody.create(
                    "application/json; charset=utf-8".toMediaType(),
                    GsonUtils.toJson(requestParams ?: "")
                )
            )
            .let {
                if (header is Map<*, *>) {
                    header.forEach { (t, u) ->
                        it.addHeader(
                            t?.toString() ?: "",
                            u?.toString() ?: ""
                        )
                    }
                }
                it
            }
            .build()
        sendRequest(request, result)
    }

    private fun post(params: Map<String, Any?>, result: MethodChannel.Result) {
        val url = params["url"]?.toString() ?: getBaseUrl()
        val path = params["path"]
        val requestParams = params["params"]
        val header = params["header"]
        // Builds the same way as put, but with POST as the method.
        val request = Request.Builder()
            .url("$url$path")
            .post(
                RequestBody.create(
                    "application/json; charset=utf-8".toMediaType(),
                    GsonUtils.toJson(requestParams ?: "")
                )
            )
            .let {
                if (header is Map<*, *>) {
                    header.forEach { (t, u) ->
                        it.addHeader(
                            t?.toString() ?: "",
                            u?.toString() ?: ""
                        )
                    }
                }
                it
            }
            .build()
        sendRequest(request, result)
    }

    /**
     * Sends the local file as the raw PUT body to the given url, which is used as is with no base
     * URL.
     */
    private fun uploadS3(params: Map<String, Any?>, result: MethodChannel.Result) {
        val url = params["url"]?.toString()
        val filePath = params["filePath"]?.toString()
        val fileType = params["fileType"]?.toString()
        // A missing or empty url or filePath is rejected with error code -101, and no request is
        // made.
        if (url.isNullOrEmpty() || filePath.isNullOrEmpty()) {
            result.error("-101", "params error", null)
            return
        }
        val file = File(filePath)
        // When fileType is absent, the body has no media type.
        val request = Request.Builder()
            .url(url)
            .put(
                file.asRequestBody(fileType?.toMediaType())
            )
            .build()
        // The wrapper turns the generic response map into upload success or error.
        sendRequest(request, UploadS3ResultWrapper(result))
    }

    /**
     * The final URL string is passed to the callback so clearUserToken can match it against the
     * reset-password path.
     */
    private fun sendRequest(request: Request, result: MethodChannel.Result) {
        val url = request.url.toUri().toString()
        ApiClient.getInstance().request(request, SendRequestCallback(result, this, url))
    }

    private fun callbackEnvBaseUrl(result: MethodChannel.Result) {
        result.success(getBaseUrl())
    }

    private fun getBaseUrl(): String {
        return EvydEnvironment.getBaseUrl()
    }
}
