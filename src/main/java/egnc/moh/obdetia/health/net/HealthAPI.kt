/*
 * Declares the Retrofit endpoints for activity sessions and health-data uploads. The activity
 * calls end, pause and resume a session, report its track, fetch its detail, change its status and
 * upload a route screenshot. The data-collector calls upload weight records, query the upload
 * status, and send full or supplement uploads. Every method returns a Retrofit Call whose payload
 * is wrapped in BaseBean, so nothing goes over the network until the caller executes or enqueues
 * it.
 */
package egnc.moh.obdetia.health.net

import egnc.moh.base.model.BaseBean
import egnc.moh.obdetia.health.model.ActivityDataReponse
import egnc.moh.obdetia.health.model.ActivityDetail
import egnc.moh.obdetia.health.model.ActivityStatusResponse
import egnc.moh.obdetia.health.model.GlobalHealthBean
import egnc.moh.obdetia.health.model.WeightBean
import egnc.moh.obdetia.health.supplement.SupplementRequest
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PartMap
import retrofit2.http.Query

interface HealthAPI {

    @POST("/api/bnotm/app/activity/end")
    fun endActivity(@Body params: Map<String, @JvmSuppressWildcards Any>): Call<BaseBean<ActivityStatusResponse>>

    /**
     * Takes no body or query, so the request alone decides which activity is paused; resume has
     * the same shape.
     */
    @POST("/api/bnotm/app/activity/pause")
    fun pauseActivity(): Call<BaseBean<ActivityStatusResponse>>

    @POST("/api/bnotm/app/activity/resume")
    fun resumeActivity(): Call<BaseBean<ActivityStatusResponse>>

    /**
     * Answers with ActivityDataReponse, unlike the status-only responses of end, pause and resume.
     */
    @POST("/api/bnotm/app/activity/track-report")
    fun trackRepost(@Body params: Map<String, @JvmSuppressWildcards Any>): Call<BaseBean<ActivityDataReponse>>

    /**
     * The id is sent as the "id" query parameter of a GET.
     */
    @GET("/api/bnotm/app/activity/detail")
    fun getActivityDetail(@Query("id") id: String): Call<BaseBean<ActivityDetail>>

    /**
     * The response carries a healthDataCtrl list, the same field type that UploadStatus returns.
     */
    @POST("/api/data-collector/app/global/data/health/upload")
    fun healthUpload(@Body data: List<WeightBean>): Call<BaseBean<UploadWeightRes>>

    /**
     * No wildcard annotation is needed here, because String is final and Kotlin generates no
     * wildcard for it.
     */
    @POST("/api/bnotm/app/activity/change-status")
    fun updateActivityStatus(@Body params: Map<String, String>): Call<BaseBean<Any>>

    // 上传activity 截图到后台

    @Multipart
    @POST("/api/bnotm/app/activity/upload-route-screenshot")
    fun globalUploadFile(@PartMap params: Map<String, @JvmSuppressWildcards RequestBody>): Call<BaseBean<Any>>


    // 请求后台的状态

    @GET("/api/data-collector/app/global/data/upload-status")
    fun getUploadStatus(): Call<BaseBean<UploadStatus>>

    // 后台全量上传数据
    @Headers("Content-Type: application/json")
    @POST("/api/data-collector/app/global/data/upload")
    fun globalUpload(@Body params: GlobalHealthBean): Call<BaseBean<UploadStatus>>


    // supplement 补充的上传

    @Headers("Content-Type: application/json")
    @POST("/api/data-collector/app/global/data/upload/supplement")
    fun supplement(@Body params: SupplementRequest): Call<BaseBean<UploadStatus>>
}
