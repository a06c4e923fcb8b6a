/*
 * Answers the provider calls from one in-memory BaseBean that it mutates. Activity uploads add to
 * its counters and stamp its timestamps, while pause, resume and finish only rewrite its status.
 * Each of these results is made by serializing that shared object to JSON and parsing it back into
 * the requested type, so callers get a separate copy shaped as ActivityDataReponse or
 * ActivityStatusResponse. getActivityDetail instead parses a fixed JSON string, and the sync and
 * bitmap methods answer at once without touching the state.
 */
package com.welvolor.core.mobile.android.health.net

import android.graphics.Bitmap

import com.blankj.utilcode.util.GsonUtils
import com.welvolor.core.mobile.android.health.model.ActivityDataReponse
import com.welvolor.core.mobile.android.health.model.ActivityDetail
import com.welvolor.core.mobile.android.health.model.ActivityStatusResponse
import com.welvolor.core.mobile.android.health.model.GlobalHealthBean

import com.google.gson.reflect.TypeToken

import egnc.moh.base.model.BaseBean

class MockHealthProvider : IHealthProvider {

    /**
     * Shared state for every call on this instance; its values persist across calls for the life
     * of the object.
     */
    val detail = BaseBean<ActivityDataReponse>().apply {
        code = 0
        data = ActivityDataReponse(
            "ongoing",
            0L,
            null,
            null,
            true,
            null,
            null,
            null,
            null,
            null
        )
    }

    /**
     * Parsed anew on each getActivityDetail call, so every caller gets a fresh ActivityDetail that
     * never reflects changes made to detail.
     */
    val detailJson = """
    {"code":0,"message":null,"data":{"recordId":"39004c8948e5497f84a5bbd73513e15c","taskId":10025,"taskName":"Running","status":"ongoing","exerciseType":null,"logType":null,"icon":"https://assets.example/hm_cms/preview/cms/2023-11-22/cb3af22f2678467fb28817ac3a859b26.png","banner":"https://assets.example/hm_cms/preview/cms/2023-11-14/562e4b4cbb5e45da81208daf86594ec8.png","movementStatus":true,"routeScreenshotId":null,"duration":0,"distance":null,"calories":null,"heartRate":null,"speed":null,"latestDeviceUploadTs":"1701756588007","remainStatusChangedDurationTs":10799583,"endType":null,"routePoints":[],"exerciseShowFields":[{"name":"Duration","value":"duration","sort":1},{"name":"Calories","value":"calories","sort":2},{"name":"Distince","value":"distance","sort":3},{"name":"Speed","value":"speed","sort":4}],"summaryShowFields":[{"name":"Duration","value":"duration","sort":3},{"name":"Calories","value":"calories","sort":4},{"name":"Distince","value":"distance","sort":5},{"name":"Speed","value":"speed","sort":6},{"name":"Heart Rate","value":"heartRate","sort":7}]}}
    """.trimIndent()

    override suspend fun uploadByActivity(params: Map<String, Any>): BaseBean<ActivityDataReponse>? {
        detail.code = 0
        // activeTime is always reassigned because a missing key stringifies to "null", which
        // toIntOrNull maps to 0. For example, from 30 a call with "45" gives 75, while a call with
        // "abc" or no key leaves 30.
        detail.data?.activeTime = (detail.data?.activeTime ?: 0L) + (params["activeTime"].toString().toIntOrNull() ?: 0)

        // Unlike activeTime, steps, calories and distance change only when their key is present.
        // Values must parse as Int, so a decimal such as "2.5" adds 0.
        if (params["steps"] != null) {
            detail.data?.steps = (detail.data?.steps ?: 0L) + (params["steps"].toString().toIntOrNull() ?: 0)
        }

        if (params["calories"] != null) {
            detail.data?.calories = (detail.data?.calories ?: 0L) + (params["calories"].toString().toIntOrNull() ?: 0)
        }

        if (params["distance"] != null) {
            detail.data?.distance = (detail.data?.distance ?: 0L).plus(params["distance"].toString().toIntOrNull() ?: 0)
        }

        // Both timestamps take the current time even when no counter changed.
        detail.data?.latestDeviceUploadTs = System.currentTimeMillis()
        detail.data?.latestServerUpdateTs = System.currentTimeMillis()
        // The JSON round trip yields a new object, so the caller cannot mutate the shared detail
        // through the result.
        return GsonUtils.fromJson(GsonUtils.toJson(detail), object : TypeToken<BaseBean<ActivityDataReponse>>() {}.type)
    }

    /**
     * Both sync methods invoke the callback synchronously with null before returning.
     */
    override fun globalUpload(bean: GlobalHealthBean, callback: (UploadStatus?) -> Unit) {
        callback(null)
    }

    override fun getUploadStatus(callback: (UploadStatus?) -> Unit) {
        callback(null)
    }

    /**
     * All four filter arguments are ignored.
     */
    override fun getActivityDetail(recordId: String?, routineType: String?, recover: String?, wasLast: String?, callback: (BaseBean<ActivityDetail>?) -> Unit) {
        callback(GsonUtils.fromJson(detailJson, object : TypeToken<BaseBean<ActivityDetail>>() {}.type))
    }

    /**
     * Writing the shared status means a later uploadByActivity result also reports "pause". The
     * map argument is ignored, and Gson fills only the fields that ActivityStatusResponse
     * declares.
     */
    override fun pauseActivity(map: Map<String, @JvmSuppressWildcards Any>?, callback: (BaseBean<ActivityStatusResponse>?) -> Unit) {
        detail.data?.status = "pause"
        callback(GsonUtils.fromJson<BaseBean<ActivityStatusResponse>>(GsonUtils.toJson(detail), object : TypeToken<BaseBean<ActivityStatusResponse>>() {}.type))
    }

    /**
     * Restores "ongoing" on the same shared object, so pause and resume can alternate any number
     * of times.
     */
    override fun resumeActivity(map: Map<String, @JvmSuppressWildcards Any>?, callback: (BaseBean<ActivityStatusResponse>?) -> Unit) {
        detail.data?.status = "ongoing"
        callback(GsonUtils.fromJson<BaseBean<ActivityStatusResponse>>(GsonUtils.toJson(detail), object : TypeToken<BaseBean<ActivityStatusResponse>>() {}.type))
    }

    /**
     * Reports success without reading the bitmap or the other arguments.
     */
    override suspend fun uploadBitmap(whichActivity: Int, bitmap: Bitmap?, id: String?): Boolean {
        return true
    }

    /**
     * Returns a non-null result, narrowing the nullable type declared by the interface. The
     * location, confirm and routineType arguments are ignored.
     */
    override suspend fun finishActivityTrack(
        lng: Double?,
        lat: Double?,
        confirm: Boolean,
        routineType: String?
    ): BaseBean<ActivityStatusResponse> {
        detail.data?.status = "end"
        return GsonUtils.fromJson(GsonUtils.toJson(detail), object : TypeToken<BaseBean<ActivityStatusResponse>>() {}.type)
    }
}
