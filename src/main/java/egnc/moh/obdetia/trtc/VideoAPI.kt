/*
 * Declares the Retrofit endpoints for video calls in two groups: hm-vc app/v1 paths for connect,
 * stop, account and HCP status, and ehospital appointment/v2 video paths for answering, hanging
 * up, account, room status and room members. Each method returns an unexecuted Call whose body is
 * wrapped in BaseBean, and nothing is sent until the caller executes or enqueues it.
 */
package egnc.moh.obdetia.trtc

import com.welvolor.core.trtc.HcpStatus
import com.welvolor.core.trtc.VideoAccount
import com.welvolor.core.trtcroom.bean.RoomMember
import com.welvolor.core.trtcroom.bean.VCStatus
import com.welvolor.core.trtcroom.callin.VideoAccountVC
import egnc.moh.base.model.BaseBean
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface VideoAPI {

    /**
     * Paths start with a slash, so Retrofit resolves them from the host root and drops any path in
     * the base URL.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/hm-vc/app/v1/connect")
    fun connect(@Body params: Map<String, @JvmSuppressWildcards Any>): Call<BaseBean<Any>>

    @Headers("Content-Type: application/json")
    @POST("/api/hm-vc/app/v1/stop")
    fun hangup(@Body params: Map<String, @JvmSuppressWildcards Any>): Call<BaseBean<Any>>

    @GET("/api/hm-vc/app/v1/get-account")
    fun getAccount(): Call<BaseBean<VideoAccount>>

    @GET("/api/hm-vc/app/v1/status")
    fun hcpStatus(
        @Query("roomId") roomId: String,
        @Query("recordId") recordId: Long
    ): Call<BaseBean<HcpStatus>>

    @Headers("Content-Type: application/json")
    @POST("/api/ehospital/appointment/v2/video/call")
    fun answerOrLeaveVC(@Body params: Map<String, String>): Call<BaseBean<Boolean>>

    @Headers("Content-Type: application/json")
    @POST("/api/ehospital/appointment/v2/video/hangup")
    fun hangupVC(@Body params: Map<String, String>): Call<BaseBean<Boolean>>

    @GET("/api/ehospital/appointment/v2/video/get-account")
    fun getAccountVC(@Query("_time") time: String): Call<BaseBean<VideoAccountVC>>

    @GET("/api/ehospital/appointment/v2/video/room-status")
    fun vcStatus(
        @Query("orderId") orderId: String,
        @Query("roomId") roomId: String,
        @Query("searchType") searchType: String
    ): Call<BaseBean<VCStatus>>

    @GET("/api/ehospital/appointment/v2/video/room-member")
    fun getRoomMember(
        @Query("orderId") orderId: String,
        @Query("roomId") roomId: String
    ): Call<BaseBean<RoomMember>>
}
