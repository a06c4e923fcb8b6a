package egnc.moh.base.compat

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The app's remote config: answers {"<key>": value, "md5": "..."} for one key, unenveloped.
 */
interface ConfigService {

    @GET("/api/app-config/config")
    fun getConfig(@Query("key") key: String): Call<Any>
}
