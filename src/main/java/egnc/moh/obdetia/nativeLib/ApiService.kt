/*
 * Retrofit declarations for the native pages' member, certification, OCR, email, password and
 * log-recovery requests. The return type decides how each request runs. LiveData calls are
 * delivered to observers. Call calls are left to the caller to execute or enqueue. The suspend
 * call returns the body directly. Map bodies are serialized whole as the request body.
 */
package egnc.moh.obdetia.nativeLib

import androidx.lifecycle.LiveData
import egnc.moh.base.model.BaseBean
import egnc.moh.obdetia.nativeLib.model.AuthEntryBean
import egnc.moh.obdetia.nativeLib.model.CheckPassportBean
import egnc.moh.obdetia.nativeLib.model.HighestLevel
import egnc.moh.obdetia.nativeLib.model.MemberInfo
import egnc.moh.obdetia.nativeLib.model.NewORCAuthBean
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query

/**
 * Member, identity-check, password and log-upload calls of the native pages.
 */
interface ApiService {

    @get:GET("/api/wlapp-user/public/country_list")
    val countryList: LiveData<BaseBean<Map<String, Any>>>

    /**
     * The caller builds the whole multipart body, including boundary and parts. As a suspend
     * function returning the body type, a non-2xx response is thrown as an exception rather than
     * returned.
     */
    @POST("/api/wlapp-user/log/recovery/upload")
    suspend fun uploadLogFile(@Body body: MultipartBody): BaseBean<Any?>

    /**
     * Both the envelope and its data may be null, so callers must check both.
     */
    @GET("/api/wlapp-user/member/list")
    fun getMemberList(): Call<BaseBean<Any?>?>

    /**
     * memberId is sent as a query parameter, e.g. ?memberId=42.
     */
    @GET("/api/wlapp-user/auth/member_info")
    fun getMemberInfo(@Query("memberId") memberId: String): LiveData<BaseBean<MemberInfo>>

    @GET("/api/wlapp-user/member/highest_level_id")
    fun highestLevel(@Query("memberId") memberId: String): LiveData<BaseBean<HighestLevel>>

    @POST("/api/wlapp-user/member/short_fields")
    fun getShortFields(@Body params: Map<String, @JvmSuppressWildcards Any?>): LiveData<BaseBean<MutableMap<String, Any?>>>

    @POST("/api/wlapp-user/member/update")
    fun update(@Body params: Map<String, @JvmSuppressWildcards Any?>): LiveData<BaseBean<Any>>

    @POST("/api/wlapp-user/certify/certificate_list")
    fun getCertificateList(@Body params: Map<String, @JvmSuppressWildcards Any?>): LiveData<BaseBean<List<AuthEntryBean>>>

    @POST("/api/wlapp-user/certify/method_list")
    fun getAuthenticationList(@Body params: Map<String, @JvmSuppressWildcards Any?>): LiveData<BaseBean<List<AuthEntryBean>>>

    @POST("/api/wlapp-user/certify/check_passport")
    fun checkPassport(@Body params: Map<String, @JvmSuppressWildcards Any?>): LiveData<BaseBean<CheckPassportBean>>

    @POST("/api/wlapp-user/ocr/init")
    fun initOCR(@Body params: Map<String, @JvmSuppressWildcards Any?>): LiveData<BaseBean<Map<String, Any>>>

    @GET("/api/wlapp-user/ocr/latest_info")
    fun getNewAuthenticateInfo(@Query("memberId") memberId: String): LiveData<BaseBean<NewORCAuthBean>>

    @Multipart
    @POST("/api/wlapp-user/ocr/upload_photo")
    fun uploadOcrPhoto(
        @PartMap params: Map<String, @JvmSuppressWildcards RequestBody>,
        @Part file: MultipartBody.Part
    ): LiveData<BaseBean<Map<String, Int>>>

    @POST("/api/wlapp-user/ocr/commit")
    fun commitCertificate(@Body params: Map<String, @JvmSuppressWildcards Any?>): LiveData<BaseBean<Map<String, Int>>>

    /**
     * Unlike the other email calls, this one returns a Call, so nothing is sent until the caller
     * executes or enqueues it.
     */
    @POST("/api/wlapp-user/member/email/save")
    fun saveEmail(@Body params: Map<String, @JvmSuppressWildcards Any?>): Call<BaseBean<Boolean>>

    @POST("/api/wlapp-user/member/email/send_code")
    fun sendEmail(@Body params: Map<String, @JvmSuppressWildcards Any?>): LiveData<BaseBean<Map<String, Any>>>

    @POST("/api/wlapp-user/member/email/check_code")
    fun checkEmailCode(@Body params: Map<String, @JvmSuppressWildcards Any?>): LiveData<BaseBean<Map<String, Any>>>

    @POST("/api/wlapp-user/auth/set_pwd")
    fun setPassword(@Body params: Map<String, @JvmSuppressWildcards Any?>): LiveData<BaseBean<Boolean>>
}
