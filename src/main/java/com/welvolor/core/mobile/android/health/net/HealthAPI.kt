/*
 * Declares the Retrofit endpoints for health activity tracking: fetching the current exercise and
 * its merchant, reporting live track data, pausing, resuming and ending the exercise, checking and
 * posting general health-data sync, and uploading a route screenshot as multipart parts. Each
 * method only builds a Call, so nothing is sent until the caller executes or enqueues it. Every
 * response body is wrapped in BaseBean. Paths start with a slash, so Retrofit resolves them
 * against the host of the base URL and drops any path the base URL carries.
 */
package com.welvolor.core.mobile.android.health.net

import com.welvolor.core.mobile.android.health.model.ActivityDataReponse
import com.welvolor.core.mobile.android.health.model.ActivityDetail
import com.welvolor.core.mobile.android.health.model.ActivityMerchant
import com.welvolor.core.mobile.android.health.model.ActivityStatusResponse
import com.welvolor.core.mobile.android.health.model.GlobalHealthBean

import egnc.moh.base.model.BaseBean

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PartMap
import retrofit2.http.QueryMap

interface HealthAPI {

    /**
     * 获取活动任务详情
     * 获取当前受邀活动
     */
    @GET("/api/routines/app/exercise/get-current")
    fun getActivityDetail(@QueryMap params: Map<String, @JvmSuppressWildcards Any>): Call<BaseBean<ActivityDetail>>

    /**
     * 活动任务多功能上报接口，活动上报实时数据
     */
    @POST("/api/routines/app/exercise/upload-track-report")
    fun trackRepost(@Body params: Map<String, @JvmSuppressWildcards Any>): Call<BaseBean<ActivityDataReponse>>

    /**
     *暂停当前活动
     */
    @POST("/api/routines/app/exercise/pause")
    fun pauseActivity(@Body params: Map<String, @JvmSuppressWildcards Any>): Call<BaseBean<ActivityStatusResponse>>

    /**
     *继续当前活动
     */
    @POST("/api/routines/app/exercise/resume")
    fun resumeActivity(@Body params: Map<String, @JvmSuppressWildcards Any>): Call<BaseBean<ActivityStatusResponse>>

    /**
     * 结束当前活动
     */
    @POST("/api/routines/app/exercise/end")
    fun endActivity(@Body params: Map<String, @JvmSuppressWildcards Any>): Call<BaseBean<ActivityStatusResponse>>

    /**
     * 获取商户信息
     */
    @GET("/api/campaign/challenge/app/challenge/v2/get-merchant")
    fun getActivityMerchant(@QueryMap params: Map<String, @JvmSuppressWildcards Any>): Call<BaseBean<ActivityMerchant>>


    /**
     * Takes no parameters and yields the same UploadStatus type that globalUpload returns.
     */
    @GET("/api/routines-dc/adapter/data/upload-status")
    fun getUploadStatus(): Call<BaseBean<UploadStatus>>

    /**
     *
     * 接收健康数据通用接口
     */
    @Headers("Content-Type: application/json")
    @POST("/api/routines-dc/adapter/data/upload")
    fun globalUpload(@Body bean: GlobalHealthBean): Call<BaseBean<UploadStatus>>

    /**
     * 多部分表单（上传文件）
     */
    @Multipart
    @POST("/api/routines/app/exercise/upload-route-screenshot")
    fun globalUploadFile(@PartMap map: Map<String, @JvmSuppressWildcards RequestBody>): Call<BaseBean<Any>>
}
