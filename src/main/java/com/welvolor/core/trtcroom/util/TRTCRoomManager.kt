/*
 * Runs the pre-join room check by asking the video provider for a VC status for an order id and
 * room id, on the IO dispatcher. checkRoomStatus validates its inputs and wraps every outcome in
 * VCStatusResult rather than throwing. A successful result only means the call returned; the
 * status body is passed through unchanged for the caller to inspect.
 */
package com.welvolor.core.trtcroom.util

import com.welvolor.core.trtc.net.IVideoProvider
import com.welvolor.core.trtc.net.TrtcBaseBean
import com.welvolor.core.trtcroom.bean.VCStatus
import com.welvolor.log.EvydLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.jvm.JvmStatic

/**
 * TRTCRoomManager
 * 用于管理加入房间前的前置校验流程的单例管理器
 *
 * **功能特性**:
 * 1. 统一管理入房前的前置状态校验，避免代码重复
 * 2. 调用远程接口检查房间状态（vcStatus）
 * 3. 根据房间状态返回相应的结果
 */
object TRTCRoomManager {

    private const val TAG = "TRTCRoomManager"

    /**
     * 房间状态校验结果
     * 包含请求成功标志、房间状态信息和错误信息
     */
    data class VCStatusResult(
        /** 接口请求是否成功 */
        val isRequestSuccess: Boolean,
        /** 房间状态信息（请求成功时有值，请求失败时为null） */
        val status: TrtcBaseBean<VCStatus>?,
        /** 错误信息（请求失败时有值，请求成功时为null） */
        val error: String?
    )

    /**
     * 检查房间状态（是否可以入房）
     *
     * 该方法通过调用远程接口检查房间状态，支持协程挂起直到获取结果
     *
     * @param orderId 预约ID（VCOrderId）
     * @param roomId 房间号（RoomId）
     * @return VCStatusResult 状态校验结果，包含成功/失败标志和状态信息
     */
    @Suppress("DEPRECATION")
    suspend fun checkRoomStatus(orderId: String?, roomId: String?): VCStatusResult = withContext(Dispatchers.IO) {
        /**
         * Any exception from the provider call becomes a failed result that carries its message.
         */
        try {
            val videoProvider = IVideoProvider.getVideoProvider()

            // 检查IVideoProvider是否可用
            if (videoProvider == null) {
                EvydLog.e2File(TAG, "checkRoomStatus: IVideoProvider is null")
                // Checked before the ids, so a missing provider is reported even when the ids are
                // also empty.
                return@withContext VCStatusResult(false, null, "IVideoProvider is null")
            }

            // 检查参数有效性
            if (orderId.isNullOrEmpty() || roomId.isNullOrEmpty()) {
                // Null and empty strings are both rejected. For example, an orderId of "" fails
                // with any roomId, and no remote call is made.
                EvydLog.e2File(TAG, "checkRoomStatus: orderId or roomId is empty")
                return@withContext VCStatusResult(false, null, "orderId or roomId is empty")
            }

            // 调用远程接口检查房间状态
            EvydLog.d2File(TAG, "checkRoomStatus: calling vcStatus with orderId=$orderId, roomId=$roomId")
            // This call runs on an IO thread because of the enclosing withContext; the third
            // argument is fixed to "base".
            val result: TrtcBaseBean<VCStatus>? = videoProvider.vcStatus(orderId, roomId, "base")

            // isRequestSuccess is true even when the provider returns null, so status can still be
            // null on this path.
            VCStatusResult(true, result, null)
        } catch (e: Exception) {
            EvydLog.e2File(TAG, "checkRoomStatus: exception occurred: ${e.message}")
            // Falls back to "Unknown error" when the exception has no message, so error is never
            // null on this path.
            VCStatusResult(false, null, e.message ?: "Unknown error")
        }
    }

    /**
     * 获取单例实例
     */
    @JvmStatic
    fun getInstance(): TRTCRoomManager {
        // Returns the object itself so Java callers can use a static getInstance().
        return this
    }
}
