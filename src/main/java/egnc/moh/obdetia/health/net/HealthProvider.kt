/*
 * Wraps a Retrofit health API in one lazily created instance that uploads weight, activity and
 * global health data, drives the pause, resume and end steps of an activity track, and uploads
 * snapshot images. Suspend methods hand back the server's BaseBean, or null when the call throws.
 * Callback methods each launch a fresh coroutine on the main dispatcher and pass the data, the
 * response, null or a code to the callback. The upload calls go through logByAPIRequest, and
 * failures are reported through logReport, which never lets reporting errors escape.
 */
package egnc.moh.obdetia.health.net

import android.graphics.Bitmap

import com.blankj.utilcode.util.GsonUtils
import com.welvolor.log.EvydLog
import com.welvolor.toast.EvydToast

import egnc.moh.base.account.AccountManager
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.model.BaseBean
import egnc.moh.base.net.ApiClient
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.base.utils.NetworkUtil
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.base.web.manager.health.ConfigUtils
import egnc.moh.obdetia.health.model.ActivityDataReponse
import egnc.moh.obdetia.health.model.ActivityDetail
import egnc.moh.obdetia.health.model.ActivityStatusResponse
import egnc.moh.obdetia.health.model.GlobalHealthBean
import egnc.moh.obdetia.health.model.WeightBean
import egnc.moh.obdetia.health.supplement.SupplementRequest

import java.io.ByteArrayOutputStream
import java.util.Date

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import retrofit2.await

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The private constructor means callers reach the class only through the companion's lazy
 * instance.
 */
class HealthProvider private constructor() {
    /**
     * The Retrofit service is built once per instance, so the single instance shares one service
     * for every call.
     */
    private val api = ApiClient.create(HealthAPI::class.java)

    /**
     * Returns the response whatever its code. Null means the call threw, and that exception is
     * logged to file and reported on its own, without the request details.
     */
    suspend fun healthUpload(data: List<WeightBean>): BaseBean<UploadWeightRes>? {
        try {
            EvydLog.e2File("API","BNDTX-upload-activity params = ${GsonUtils.toJson(data)}")
            val response = logByAPIRequest(name = "BNDTX_health_upload",params = data)
            {
                return@logByAPIRequest api.healthUpload(data).await()
            }
            EvydLog.e2File("API","reponse = ${GsonUtils.toJson(response)}")
            return response
        }catch (e:Exception){
            e.printStackTrace()
            EvydLog.e2File("API",listOf("exception",e))
            logReport(mapOf("exception" to ExceptionUtils.convert(e)))
        }
        return null
    }

    /**
     * Follows the same flow as healthUpload, but sends a loose map body to the activity report
     * endpoint.
     */
    suspend fun uploadByActivity(data: Map<String, Any>): BaseBean<ActivityDataReponse>? {
        try {
            EvydLog.e2File("API","BNDTX-upload-activity params = ${GsonUtils.toJson(data)}")
            val response = logByAPIRequest(name = "BNDTX-upload-activity",params = data)
            {
                return@logByAPIRequest api.trackRepost(data).await()
            }
            EvydLog.e2File("API","reponse = ${GsonUtils.toJson(response)}")
            return response
        }catch (e:Exception){
            e.printStackTrace()
            EvydLog.e2File("API",listOf("exception",e))
            logReport(mapOf("exception" to ExceptionUtils.convert(e)))
        }
        return null
    }

    // Runs the request and reports its timing and result when the response code is not 0
    private suspend fun <T> logByAPIRequest(name:String,params:Any?,request:suspend ()->BaseBean<T>):BaseBean<T>{
        val map   = mutableMapOf<String,Any?>()
        map["name"] = name
        map["params"] = params
        // Both timestamps are plain Date strings, so the report shows start and end times without
        // computing a duration. If request() throws, this map is dropped and only the caller's
        // catch reports.
        map["startCallAPI"] = Date().toString()
        val response = request()
        map["EndCallAPI"] = Date().toString()
        map["result"] = GsonUtils.toJson(response)
        // Code 0 counts as success. Any other code, for example 500, sends the whole map with its
        // params and serialized result.
        if(response.code!=0){
            logReport(map)
        }
        return response
    }

    /**
     * The callback runs on the main thread, either with the response's data or with null after an
     * exception.
     */
    fun globalUpload(bean:GlobalHealthBean,callback :(data:UploadStatus?)->Unit){
        CoroutineScope(Dispatchers.Main).launch {
            try {
                EvydLog.e2File("API","BNDTX-upload-global params = ${GsonUtils.toJson(bean)}")
                // The report gets the bean as a JSON string, while the request itself sends the
                // bean object.
                val params = GsonUtils.toJson(bean)
                val response = logByAPIRequest(name = "BNDTX-upload-global",params = params)
                {
                    return@logByAPIRequest api.globalUpload(bean).await()
                }
                EvydLog.e2File("API","reponse = ${GsonUtils.toJson(response)}")

                val lastTime = response.data?.lastDataTs
                // Only a numeric lastDataTs is stored, and only when a current user with a userId
                // exists. A missing or non-numeric value leaves the recorded time unchanged.
                if(lastTime!=null&&lastTime is Number){
                    AccountManager.getInstance().currentUser?.userId?.let {
                        ConfigUtils.recordLastedTime(it,lastTime)
                    }
                }

                // The data is passed on even when the response code is non-zero, so callers cannot
                // tell a failed code from success here.
                callback(response.data)
            }catch (e:Exception){
                e.printStackTrace()
                // The caller is notified before logging, so the callback fires even if a later
                // logging step throws.
                callback(null)
                EvydLog.e2File("API",listOf("exception",e))
                // Network availability is included so a report can separate offline failures from
                // server or parsing errors.
                logReport(mapOf("isNetworkAvailable" to NetworkUtil.isNetworkAvailable(EvydEnvironment.getApp()),"exception" to ExceptionUtils.convert(e)))
                EvydLog.w2File("API",e)
            }
        }
    }

    /**
     * Sends the map under the "appLog" category and swallows any exception, so reporting cannot
     * break the upload flow.
     */
    fun logReport(map:Map<String,Any?>){
        try {
            LogReportUtils.getInstance().addDefaultLog("appLog", "native", map, emptyMap<String, Any>())
        }catch (e:Exception){
        }
    }

    /**
     * Works like logReport but files entries under the "getHCData" category.
     */
    fun myLogReport(map:Map<String,Any?>){
        try {
            LogReportUtils.getInstance().addDefaultLog("getHCData", "native", map, emptyMap<String, Any>())
        }catch (e:Exception){
        }
    }

    /**
     * The response code is not checked. Null reaches the callback on an exception or when the body
     * has no data.
     */
    fun getUploadStatus(callback: (UploadStatus?)->Unit){
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val response = api.getUploadStatus().await()
                callback(response.data)
            }catch (e:Exception){
                e.printStackTrace()
                callback(null)
                EvydLog.d2File("getUploadStatus",listOf("",e))
            }
        }
    }

    fun getActivityDetail(id:String,callback: (ActivityDetail?)->Unit){
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val response = api.getActivityDetail(id).await()
                // A non-zero code shows the server message, or an empty toast when msg is null,
                // and the callback still receives whatever data came back.
                if(response.code!=0){
                    EvydToast.showLong(response.msg?:"")
                }
                callback(response.data)
            }catch (e:Exception){
                e.printStackTrace()
                EvydLog.d2File("getActivityDetail",listOf("",e))
                callback(null)
            }
        }
    }

    /**
     * Passes the whole BaseBean so the caller can inspect the code and message itself. Null means
     * the request threw.
     */
    fun pauseActivity(callback: (BaseBean<ActivityStatusResponse>?) -> Unit){
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val response = api.pauseActivity().await()
                callback(response)
            }catch (e:Exception){
                e.printStackTrace()
                callback(null)
                EvydLog.d2File("pauseActivity",listOf("",e))
            }
        }
    }

    fun resumeActivity(callback: (BaseBean<ActivityStatusResponse>?) -> Unit){
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val response = api.resumeActivity().await()
                callback(response)
            }catch (e:Exception){
                e.printStackTrace()
                callback(null)
                EvydLog.d2File("resumeActivity",listOf("",e))
            }
        }
    }

    /**
     * A null bitmap returns true, so a missing snapshot is not treated as a failure.
     */
    suspend fun uploadBitmap(snapImage: Bitmap?):Boolean {
        if (snapImage == null) {
            return true
        }
        try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            // Compresses at maximum JPEG quality before upload.
            snapImage.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
            val imageBytes = byteArrayOutputStream.toByteArray()
            val params = HashMap<String, RequestBody>()
            val fileType = "image/jpg".toMediaTypeOrNull()
            val filename = "image.jpg"
            // Retrofit puts a part-map key into the part's name="…" header, so this key makes the
            // header read name="file"; filename="image.jpg".
            params["file\"; filename=\"$filename"] = RequestBody.create(fileType, imageBytes)
            val response = api.globalUploadFile(params).await()
            snapImage.recycle()
            if(response.code!=0&&response.msg!=null){
                EvydToast.showLong(response.msg)
            }
            // Returns true only for code 0. A non-zero code shows its message in a toast when one
            // is present.
            return response.code==0
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * confirm is always sent. lng and lat are added only when given, so a call with neither sends
     * only {"confirm": …}.
     */
    suspend fun finishActivityTrack(lng: Double? = null, lat: Double? = null, confirm: Boolean): BaseBean<ActivityStatusResponse>? {
        try {
            val map  = mutableMapOf<String,Any>("confirm" to confirm)
            if (lng!=null){
                map["lng"] = lng
            }
            if (lat!=null){
                map["lat"] = lat
            }
            return api.endActivity(map).await()
        }catch (e:Exception){
            e.printStackTrace()
        }
        return null
    }

    /**
     * The callback gets -1 for a null trackId or any exception, and otherwise the server code.
     * trackId is only checked here and is not sent.
     */
    fun stopActivity(trackId: String?, snapImage:Bitmap?,callback: (Int) -> Unit) {
        if(trackId==null) {
            callback(-1)
            return
        }
        CoroutineScope(Dispatchers.Main).launch {
            try {
                if(snapImage!=null){
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    snapImage.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                    val imageBytes = byteArrayOutputStream.toByteArray()
                    val params = HashMap<String, RequestBody>()
                    val fileType = "image/jpg".toMediaTypeOrNull()
                    val filename = "image.jpg"
                    params["file\"; filename=\"$filename"] = RequestBody.create(fileType, imageBytes)
                    val response = api.globalUploadFile(params).await()
                    // A failed snapshot upload ends the sequence with that code, so the activity
                    // status is not changed.
                    if(response.code!=0){
                        snapImage.recycle()
                        callback(response.code)
                        return@launch
                    }
                    snapImage.recycle()
                }

                // The status moves to "end" only after the snapshot has uploaded or when there was
                // no snapshot.
                val response2 = api.updateActivityStatus(mapOf("targetStatus" to "end")).await()
                callback(response2.code)
            }catch (e:Exception){
                snapImage?.recycle()
                e.printStackTrace()
                callback(-1)
            }
        }
    }

    /**
     * Returns the response whatever its code, after writing the request body to the log file.
     */
    suspend fun supplement(data: SupplementRequest): BaseBean<UploadStatus>? {
        try {
            EvydLog.e2File("supplement","upload params = ${GsonUtils.toJson(data)}")
            return api.supplement(data).await()
        }catch (e: Exception){
            // failures are reported to the caller as a null result
        }
        return null
    }

    companion object {
        /**
         * The JVM getter is named instance(), and getInstance() adds a static accessor in the
         * usual Java style for Java callers.
         */
        @get:JvmName("instance")
        val instance: HealthProvider by lazy {
            HealthProvider()
        }
        @JvmStatic fun getInstance() = instance
    }
}
