/*
 * Wraps a lazily created singleton around the HealthAPI client, which handles activity tracking,
 * pause, resume and finish calls, global data and image uploads, and status queries. Suspend
 * methods await their call directly and return the response, or null or false on any exception.
 * Callback methods launch a fresh Main-dispatcher coroutine, await there, and pass the data or
 * null to the callback on the main thread. Every method that receives a primary response checks it
 * for code 401 and calls logoutBy401 before handing the result back.
 */
package com.welvolor.core.mobile.android.health.net

import android.graphics.Bitmap
import android.text.TextUtils
import com.blankj.utilcode.util.GsonUtils
import com.welvolor.core.mobile.android.health.config.HealthConfig
import com.welvolor.core.mobile.android.health.model.ActivityDataReponse
import com.welvolor.core.mobile.android.health.model.ActivityDetail
import com.welvolor.core.mobile.android.health.model.ActivityStatusResponse
import com.welvolor.core.mobile.android.health.model.GlobalHealthBean
import egnc.moh.base.model.BaseBean
import egnc.moh.base.net.ApiClient
import egnc.moh.base.net.FlutterApiClient
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.await
import java.io.ByteArrayOutputStream
import java.util.HashMap

/**
 * The private constructor keeps instance as the only way to get an object, so all callers share
 * one api client.
 */
class HealthProvider private constructor() : IHealthProvider {

    val tag = "HealthProvider"

    /**
     * Built once when the singleton is first touched; every method below sends its request through
     * this client.
     */
    private val api: HealthAPI = ApiClient.create(HealthAPI::class.java)

    companion object {
        const val Error_401 = 401
        // Kotlin's default lazy is synchronized, so concurrent first calls still create a single
        // HealthProvider; the JvmName and getInstance give Java callers two ways to reach it.
        @get:JvmName("instance")
        val instance: HealthProvider by lazy {
            HealthProvider()
        }
        @JvmStatic fun getInstance() = instance
    }

    /**
     * The caller's coroutine suspends until the response arrives; network or parsing exceptions
     * become null rather than propagating.
     */
    override suspend fun uploadByActivity(params: Map<String, Any>): BaseBean<ActivityDataReponse>? {
        try {
            HealthConfig.logE("API", "track-report upload params : ${GsonUtils.toJson(params)}")
            // apply returns the same response object after the 401 side effect, so callers still
            // see the code and data even when logout was triggered.
            return api.trackRepost(params).await().apply {
                if (code == Error_401) {
                    FlutterApiClient.getInstance().logoutBy401()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            HealthConfig.logE("API", ExceptionUtils.convert(e))
            return null
        }
    }

    fun logReport(map: Map<String, Any>) {
    }

    /**
     * Any failure inside the log utility is swallowed, so reporting can never break the code that
     * calls it.
     */
    fun myLogReport(map: Map<String, Any>) {
        try {
            LogReportUtils.getInstance().addDefaultLog("getHCData", "native", map, emptyMap<String, Any>())
        } catch (_: Exception) {

        }
    }

    override fun globalUpload(bean: GlobalHealthBean, callback: (result: UploadStatus?) -> Unit) {
        // Each call creates its own scope that nothing cancels, so the request and callback run
        // even if the caller has gone away.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val params = GsonUtils.toJson(bean)
                logReport(
                    mapOf(
                        "api" to "/api/data-collector/app/global/data/upload",
                        "params" to params
                    )
                )
                val response = api.globalUpload(bean).await()
                val result = GsonUtils.toJson(response)
                logReport(
                    mapOf(
                        "api" to "/api/data-collector/app/global/data/upload",
                        "response" to result
                    )
                )
                if (response.code == Error_401) {
                    FlutterApiClient.getInstance().logoutBy401()
                }
                // Only response.data reaches the callback; the response code is dropped, so
                // callers cannot tell a server error with null data from an exception.
                callback(response.data)
            } catch (e: Exception) {
                e.printStackTrace()
                // The callback fires before the error is logged, so callers get null as soon as
                // the exception is caught.
                callback(null)
                HealthConfig.logE("API", ExceptionUtils.convert(e))
            }
        }
    }

    override fun getUploadStatus(callback: (data: UploadStatus?) -> Unit) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val response = api.getUploadStatus().await()
                if (response.code == Error_401) {
                    FlutterApiClient.getInstance().logoutBy401()
                }
                callback(response.data)
            } catch (e: Exception) {
                e.printStackTrace()
                callback(null)
                HealthConfig.logE("getUploadStatus", ExceptionUtils.convert(e))
            }
        }
    }

    override fun getActivityDetail(
        recordId: String?,
        routineType: String?,
        recover: String?,
        wasLast: String?,
        callback: (payload: BaseBean<ActivityDetail>?) -> Unit,
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Only non-null arguments become query entries, e.g. recordId "r1" with everything
                // else null sends just {recordId=r1}.
                val params = mutableMapOf<String, Any>()
                recordId?.let { params["recordId"] = it }
                routineType?.let { params["routineType"] = it }
                recover?.let { params["recover"] = it }
                wasLast?.let { params["wasLast"] = it }
                val response = api.getActivityDetail(params).await()
                if (response.code == Error_401) {
                    FlutterApiClient.getInstance().logoutBy401()
                }
                // The merchant request runs only when the detail exists and merchantCode is
                // non-empty, and its result is attached to the detail object before the callback.
                if (response.data != null && !TextUtils.isEmpty(response.data?.merchantCode)) {
                    // A failed merchant lookup still delivers the activity detail
                    try {
                        val missionParams = mutableMapOf<String, Any>()
                        missionParams["merchantCode"] = response.data?.merchantCode ?: ""
                        // This second response is not checked for 401.
                        val missionResponse = api.getActivityMerchant(missionParams).await()
                        response.data?.activityMerchant = missionResponse.data
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
                callback(response)
            } catch (e: Exception) {
                e.printStackTrace()
                HealthConfig.logE("getActivityDetail", ExceptionUtils.convert(e))
                callback(null)
            }
        }
    }

    override fun pauseActivity(
        map: Map<String, Any>?,
        callback: (payload: BaseBean<ActivityStatusResponse>?) -> Unit,
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // A null map is replaced by an empty one, so the endpoint always receives a body.
                val response = api.pauseActivity(map ?: mutableMapOf()).await()
                if (response.code == Error_401) {
                    FlutterApiClient.getInstance().logoutBy401()
                }
                callback(response)
            } catch (e: Exception) {
                e.printStackTrace()
                callback(null)
                HealthConfig.logE("pauseActivity", ExceptionUtils.convert(e))
            }
        }
    }

    override fun resumeActivity(
        map: Map<String, Any>?,
        callback: (payload: BaseBean<ActivityStatusResponse>?) -> Unit,
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Mirrors pauseActivity, including sending an empty map when map is null.
                val response = api.resumeActivity(map ?: mutableMapOf()).await()
                if (response.code == Error_401) {
                    FlutterApiClient.getInstance().logoutBy401()
                }
                callback(response)
            } catch (e: Exception) {
                e.printStackTrace()
                callback(null)
                HealthConfig.logE("resumeActivity", ExceptionUtils.convert(e))
            }
        }
    }

    override suspend fun uploadBitmap(
        whichActivity: Int,
        bitmap: Bitmap?,
        id: String?
    ): Boolean {
        // A null bitmap is treated as success with nothing sent, so callers do not report a
        // failure.
        if (bitmap == null) {
            return true
        }
        try {
            HealthConfig.logE(tag, "uploadBitmap ---->start")
            val baos = ByteArrayOutputStream()
            // Quality 100 keeps the JPEG at maximum quality, at the cost of larger uploads.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            val data = baos.toByteArray()


            val map = HashMap<String, RequestBody>()
            // The key embeds the filename after the part name, so when it is used as a multipart
            // part name the Content-Disposition carries filename image.jpg.
            map["file\"; filename=\"image.jpg"] =
                data.toRequestBody("image/jpg".toMediaTypeOrNull(), 0, data.size)
            if (id != null) {
                map["recordId"] = id.toRequestBody("text/plain".toMediaTypeOrNull())
            }
            // Only whichActivity 1 adds routineType "routines"; any other value sends no
            // routineType part.
            if (whichActivity == 1) {
                map["routineType"] = "routines".toRequestBody("text/plain".toMediaTypeOrNull())
            }

            val response = api.globalUploadFile(map).await()

            // The bitmap is recycled once the upload returns, so the caller must not draw or reuse
            // it afterwards.
            bitmap.recycle()

            HealthConfig.logE(tag, "uploadBitmap ----> ${GsonUtils.toJson(response)}")

            if (response.code == Error_401) {
                FlutterApiClient.getInstance().logoutBy401()
            }
            // Returns true only for code 0; for example a 401 response triggers logout and then
            // returns false.
            return response.code == 0
        } catch (e: Exception) {
            e.printStackTrace()
            HealthConfig.logE("uploadBitmap", ExceptionUtils.convert(e))
            return false
        }
    }

    override suspend fun finishActivityTrack(
        lng: Double?,
        lat: Double?,
        confirm: Boolean,
        routineType: String?
    ): BaseBean<ActivityStatusResponse>? {
        try {
            // doubleConfirm is always sent, while coordinates and routineType are added only when
            // non-null, e.g. lng 1.5, lat null, confirm true gives {doubleConfirm=true, lng=1.5}.
            val map = mutableMapOf<String, Any>(
                "doubleConfirm" to confirm
            )
            lng?.let { map["lng"] = it }
            lat?.let { map["lat"] = it }
            routineType?.let { map["routineType"] = it }
            val response = api.endActivity(map).await()
            if (response.code == Error_401) {
                FlutterApiClient.getInstance().logoutBy401()
            }
            // The whole response is returned, so callers check code and data themselves; only
            // exceptions map to null.
            return response
        } catch (e: Exception) {
            e.printStackTrace()
            HealthConfig.logE("finishActivityTrack", ExceptionUtils.convert(e))
            return null
        }
    }

}
