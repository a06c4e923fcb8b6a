/*
 * Defines the health-data operations the app calls. It mixes suspend functions that return the
 * wrapped result with callback functions that pass the result, possibly null, to a lambda.
 * MockHealthProvider implements it with local state in place of network calls.
 */
package com.welvolor.core.mobile.android.health.net

import android.graphics.Bitmap

import com.welvolor.core.mobile.android.health.model.ActivityDataReponse
import com.welvolor.core.mobile.android.health.model.ActivityDetail
import com.welvolor.core.mobile.android.health.model.ActivityStatusResponse
import com.welvolor.core.mobile.android.health.model.GlobalHealthBean

import egnc.moh.base.model.BaseBean

/**
 * Default arguments declared here apply to calls made through this interface. Implementations
 * inherit them and cannot redeclare them, so getActivityDetail may be called with only a callback.
 */
interface IHealthProvider {

    /**
     * 健康活动数据上传
     */
    suspend fun uploadByActivity(params: Map<String, Any>): BaseBean<ActivityDataReponse>?

    /**
     * 更新健康数据
     */
    fun globalUpload(bean: GlobalHealthBean, callback: ((UploadStatus?) -> Unit))

    /**
     * 查询健康数据同步状态
     */
    fun getUploadStatus(callback: ((UploadStatus?) -> Unit))

    /**
     * 获取当前的活动数据
     */
    fun getActivityDetail(
        recordId: String? = null,
        routineType: String? = null,
        recover: String? = null,
        wasLast: String? = null,
        callback: ((BaseBean<ActivityDetail>?) -> Unit)
    )

    /**
     * 结束当前的活动
     */
    suspend fun finishActivityTrack(
        lng: Double?,
        lat: Double?,
        confirm: Boolean,
        routineType: String?
    ): BaseBean<ActivityStatusResponse>?

    /**
     * 暂停当前活动
     */
    fun pauseActivity(map: Map<String, @JvmSuppressWildcards Any>? = null, callback: (BaseBean<ActivityStatusResponse>?) -> Unit)

    /**
     * 继续当前活动
     */
    fun resumeActivity(map: Map<String, @JvmSuppressWildcards Any>? = null, callback: (BaseBean<ActivityStatusResponse>?) -> Unit)

    /**
     * Reports the outcome as a Boolean rather than a BaseBean. How whichActivity and id are used
     * is left to the implementation.
     */
    suspend fun uploadBitmap(whichActivity: Int, bitmap: Bitmap?, id: String?): Boolean
}
