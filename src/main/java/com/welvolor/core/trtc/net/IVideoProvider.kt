/*
 * Declares what the video-call module needs from its host: suspend calls for call status, hanging
 * up, leaving, answering, room members and accounts, plus string lookup, log reporting and
 * tracking hooks. One implementation is kept in the companion's mutable videoProvider field, which
 * stays null until something assigns it, and callers read it through getVideoProvider. The only
 * method with a body, openHomeByEmptyActivity, looks through the open activities and routes to the
 * home scheme only when no RouteFlutterActivity is open.
 */
package com.welvolor.core.trtc.net

import android.content.Context
import androidx.annotation.StringRes

import com.blankj.utilcode.util.ActivityUtils
import com.ixsanex.mobile.route.android.RouteFlutterActivity
import com.welvolor.core.trtc.VideoAccount
import com.welvolor.core.trtcroom.bean.RoomMember
import com.welvolor.core.trtcroom.bean.VCStatus
import com.welvolor.core.trtcroom.callin.VideoAccountVC
import com.welvolor.mobile.scheme.EVYDScheme

interface IVideoProvider {

    /**
     * searchType defaults to TYPE_BASE; pass VcStatusSearchType.TYPE_ALL for the other search
     * type.
     */
    suspend fun vcStatus(orderId: String, roomId: String, searchType: String = VcStatusSearchType.TYPE_BASE): TrtcBaseBean<VCStatus>

    suspend fun hangupVC(orderId: String, roomId: String): TrtcBaseBean<Boolean>

    suspend fun leaveVC(orderId: String, roomId: String): TrtcBaseBean<Boolean>

    suspend fun answerVC(orderId: String, roomId: String): TrtcBaseBean<Boolean>

    fun stopRemind(context: Context? = null)

    suspend fun getRoomMember(orderId: String, roomId: String): TrtcBaseBean<RoomMember>

    fun getString(@StringRes id: Int): String

    fun logReport(map: Map<String, Any?>)

    fun logReport4vc(logAction:String,map: Map<String, Any?>)

    val userId: String?

    suspend fun getAccountVC(): TrtcBaseBean<VideoAccountVC>

    /**
     * Returns Any?, so callers must check the runtime type before using the result as a number.
     */
    fun getConfigWaitingSeconds(): Any?

    fun getPollIntervalSeconds(): Any?

    suspend fun getAccount(): VideoAccount?

    fun openHomeByEmptyActivity(isRequestPermission: Boolean = false) {
        // 已有 Flutter 页面时不再打开首页
        ActivityUtils.getActivityList().asSequence()
            .firstOrNull { it is RouteFlutterActivity }
            ?.let { return }

        // Reached only when no activity in the list is a RouteFlutterActivity, because the
        // firstOrNull match returns from the function first.
        EVYDScheme.instance.process("evydbh://ui/home", null)
    }

    // =====================================================================
    // 视频问诊日志埋点方法
    // =====================================================================

    /**
     * 添加点击埋点日志
     *
     * @param pageName 页面名称
     * @param pageId 页面ID
     * @param fromPageName 来源页面名称
     */
    fun addClickLog(pageName: String?, domainId: String?, moduleId: String?, pageId: String?, fromPageName: String?,
                    params: Map<*, *>?, extra: Map<*, *>?)

    /**
     * 添加浏览埋点日志
     *
     * @param pageName 页面名称
     * @param fromPageName 来源页面名称
     * @param pageId 页面ID
     */
    fun addSkimLog(pageName: String?, fromPageName: String?, pageId: String?, domainId: String?, moduleId: String?,
                   params: Map<*, *>?, extra: Map<*, *>?)

    suspend fun connect(roomId: String, recordId: Long): Map<String, Any>

    suspend fun hangup(roomId: String, recordId: Long): Boolean

    suspend fun hcpStatus(roomId: String, recordId: Long): Boolean

    companion object {
        @JvmStatic
        @get:JvmName("videoProvider")
        var videoProvider: IVideoProvider? = null

        @JvmStatic
        fun getVideoProvider() = videoProvider
    }

    /**
     * Holds the string values accepted by vcStatus's searchType parameter.
     */
    interface VcStatusSearchType {
        companion object {
            const val TYPE_ALL = "all"
            const val TYPE_BASE = "base"
        }
    }
}
