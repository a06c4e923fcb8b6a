/*
 * Retrofit declaration of the push registration call, which posts the map as the request body.
 */
package egnc.moh.obdetia.push

import egnc.moh.base.model.BaseBean

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface PushApiService {
    /**
     * 注册推送
     */
    @POST("/api/message-centre/app/public/register")
    fun registryPushService(@Body params: Map<String, @JvmSuppressWildcards Any>): Call<BaseBean<Any>>

}
