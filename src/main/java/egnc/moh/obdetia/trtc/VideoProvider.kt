/*
 * Implements IVideoProvider by forwarding video-call operations to VideoAPI as Retrofit calls
 * awaited inside coroutines, and by routing logs, string resources, config values and a service
 * intent to shared app helpers. Two styles of error handling coexist. connect, hangup, getAccount
 * and hcpStatus catch any Exception, log it to file and through videoLogReport, and return a
 * fallback value: a -1 map, false or null. getRoomMember, vcStatus, answerVC, leaveVC, hangupVC
 * and getAccountVC instead let exceptions from await reach the caller, and they wrap each response
 * with makeTrtcBaseBean.
 */
package egnc.moh.obdetia.trtc

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.blankj.utilcode.util.GsonUtils
import com.welvolor.core.trtc.VideoAccount
import com.welvolor.core.trtc.net.IVideoProvider
import com.welvolor.core.trtc.net.TrtcBaseBean
import com.welvolor.core.trtcroom.bean.RoomMember
import com.welvolor.core.trtcroom.bean.VCStatus
import com.welvolor.core.trtcroom.callin.VideoAccountVC
import com.welvolor.log.EvydLog
import egnc.moh.base.account.AccountManager
import egnc.moh.base.compat.ConfigService
import egnc.moh.base.compat.GlobalConfigManager
import egnc.moh.base.compat.ResourceManager
import egnc.moh.base.model.BaseBean
import egnc.moh.base.net.ApiClient
import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.base.web.floatservice.FloatService
import egnc.moh.obdetia.nativeLib.App
import retrofit2.await
import unnamed.videoLogReport

class VideoProvider() : IVideoProvider {

    /**
     * Service proxy created once for each provider instance; every network method in this class
     * sends its request through it.
     */
    private var api: VideoAPI = ApiClient.create(VideoAPI::class.java)

    private var configService: ConfigService = ApiClient.create(ConfigService::class.java)

    /**
     * 日志tag
     */
    private val tag = "videoConsultation"

    override fun openHomeByEmptyActivity(isTxx: Boolean) {
        super.openHomeByEmptyActivity(isTxx)
    }

    /**
     * 连接视频房间
     */
    override suspend fun connect(roomId: String, recordId: Long): Map<String, Any> {
        // Returns a two-key map instead of throwing. On success, code and msg are copied from the
        // response. On any Exception, including failures raised by await, code is -1, so callers
        // must check code to tell the outcomes apart.
        return try {
            val params = mapOf("roomId" to roomId, "recordId" to recordId)
            val r = api.connect(params).await()

            EvydLog.d2File(tag, "connect:" + GsonUtils.toJson(r))
            // The report carries the request params next to the raw response, so each logged
            // result can be matched to its roomId and recordId.
            videoLogReport(mapOf("api" to "connect", "params" to params, "data" to r))
            mapOf("code" to r.code, "msg" to r.msg)
        } catch (e: Exception) {
            videoLogReport(mapOf("api" to "connect", "data" to ExceptionUtils.convert(e)))
            EvydLog.d2File(tag, ExceptionUtils.convert(e))
            mapOf("code" to -1, "msg" to "")
        }
    }

    /**
     * 挂断电话
     */
    override suspend fun hangup(roomId: String, recordId: Long): Boolean {
        // Success means the server code is exactly 0. Any other code and any caught exception both
        // yield false, so a false result does not show whether the request reached the server.
        try {
            val params = mapOf("roomId" to roomId, "recordId" to recordId)
            val r = api.hangup(params).await()

            EvydLog.d2File(tag, "hangup:" + GsonUtils.toJson(r))
            videoLogReport(mapOf("api" to "hangup", "params" to params, "data" to r))
            return r.code == 0
        } catch (e: Exception) {
            videoLogReport(mapOf("api" to "hangup", "data" to ExceptionUtils.convert(e)))
            EvydLog.d2File(tag, ExceptionUtils.convert(e))
            return false
        }
    }

    /**
     * 通话中成员列表
     */
    override suspend fun getRoomMember(orderId: String, roomId: String): TrtcBaseBean<RoomMember> {
        // Unlike connect and hangup, there is no try/catch here: an exception from await
        // propagates to the caller and nothing is logged.
        val result = api.getRoomMember(orderId, roomId).await()

        return makeTrtcBaseBean(result)
    }

    /**
     * 通话状态
     */
    override suspend fun vcStatus(
        orderId: String,
        roomId: String,
        searchType: String
    ): TrtcBaseBean<VCStatus> {
        val result = api.vcStatus(orderId, roomId, searchType).await()

        return makeTrtcBaseBean(result)
    }

    /**
     * query account info
     */
    override suspend fun getAccount(): VideoAccount? {
        // Returns only the data payload and never checks the response code, so a response whose
        // data is null and a caught exception both give null.
        return try {
            val r = api.getAccount().await()

            EvydLog.d2File(tag, "getAccount:" + GsonUtils.toJson(r))
            videoLogReport(mapOf("api" to "account", "data" to r))
            r.data
        } catch (e: Exception) {
            videoLogReport(mapOf("api" to "account", "data" to ExceptionUtils.convert(e)))
            EvydLog.d2File(tag, ExceptionUtils.convert(e))
            null
        }
    }

    /**
     * 轮询query医生是否接通电话
     */
    override suspend fun hcpStatus(roomId: String, recordId: Long): Boolean {
        try {
            val r = api.hcpStatus(roomId, recordId).await()

            EvydLog.d2File(tag, "hcpStatus:" + GsonUtils.toJson(r))
            videoLogReport(mapOf("hcpStatus" to GsonUtils.toJson(r)))
            videoLogReport(
                mapOf(
                    "api" to "hcpStatus",
                    "params" to mapOf("roomId" to roomId, "recordId" to recordId),
                    "data" to r
                )
            )
            val pollingResult = r.data
            // A null data payload counts as neither connected nor ended, so with code 0 the result
            // is true.
            val phoneConnected = pollingResult?.isConnecting == 1L
            // Worked cases: isConnecting=1 gives false; isConnecting=0 with isEnd=1 gives false;
            // both 0 with code 0 gives true; any non-zero code gives false whatever the payload.
            val isEnd = !phoneConnected && pollingResult?.isEnd == 1L
            // 请求成功且电话既未接通也未终止时返回true
            return r.code == 0 && !phoneConnected && !isEnd
        } catch (e: Exception) {
            videoLogReport(mapOf("api" to "hcpStatus", "data" to ExceptionUtils.convert(e)))
            EvydLog.d2File(tag, ExceptionUtils.convert(e))
            return false
        }
    }

    /**
     * 获取当前用户id
     */
    override val userId: String?
        get() {
            // Read on each access rather than cached, so the value follows the current
            // AccountManager user; it is null when there is no current user.
            val userAccount = AccountManager.instance.getCurrentUser()
            return userAccount?.userId
        }

    /**
     * 上报
     */
    override fun logReport(map: Map<String, Any?>) {
        videoLogReport(map)
    }

    /**
     * vc上报
     * @param logAction 日志action，为空时使用VC_Video
     */
    override fun logReport4vc(logAction: String, map: Map<String, Any?>) {
        // An empty logAction falls back to VC_Video. The second argument is always an empty map,
        // and the caller's map is passed as the third.
        LogReportUtils.getInstance().addDefaultLog(
            if (TextUtils.isEmpty(logAction)) "VC_Video" else logAction,
            emptyMap(),
            map
        )
    }

    override fun addSkimLog(
        pageName: String?,
        beforePageName: String?,
        pageId: String?,
        domainId: String?,
        moduleId: String?,
        params: Map<*, *>?,
        envParams: Map<*, *>?
    ) {
        // Pure pass-through; the arguments go to LogReportUtils.addSkimLog in the same order they
        // are received.
        LogReportUtils.getInstance().addSkimLog(
            pageName, beforePageName, pageId, domainId, moduleId, params, envParams
        )
    }

    override fun addClickLog(
        pageName: String?,
        domainId: String?,
        moduleId: String?,
        buttonName: String?,
        pageId: String?,
        params: Map<*, *>?,
        envParams: Map<*, *>?
    ) {
        // Here buttonName comes before pageId, matching the parameter order above; changing either
        // side without the other would shift the values.
        LogReportUtils.getInstance().addClickLog(
            pageName, domainId, moduleId, buttonName, pageId, params, envParams
        )
    }

    /**
     * 视频通话 接听通话
     * @param orderId 订单id
     * @param roomId 房间号
     */
    override suspend fun answerVC(orderId: String, roomId: String): TrtcBaseBean<Boolean> {
        return answerOrLeaveVC(orderId, roomId, "join")
    }

    /**
     * Shared by answerVC and leaveVC, which differ only in the action string, join or leave, sent
     * in the body map next to orderId and roomId. Exceptions from await propagate to the caller.
     */
    private suspend fun answerOrLeaveVC(
        orderId: String,
        roomId: String,
        action: String
    ): TrtcBaseBean<Boolean> {
        val params = mapOf("orderId" to orderId, "roomId" to roomId, "action" to action)
        val result = api.answerOrLeaveVC(params).await()

        return makeTrtcBaseBean(result)
    }

    override suspend fun leaveVC(orderId: String, roomId: String): TrtcBaseBean<Boolean> {
        return answerOrLeaveVC(orderId, roomId, "leave")
    }

    /**
     * 视频通话 挂断通话/取消视频呼叫
     * @param orderId 订单id
     * @param roomId 房间id
     */
    override suspend fun hangupVC(orderId: String, roomId: String): TrtcBaseBean<Boolean> {
        // Uses its own endpoint rather than answerOrLeaveVC, with the same three keys and action
        // left blank.
        val params = mapOf("orderId" to orderId, "action" to "", "roomId" to roomId)
        val result = api.hangupVC(params).await()

        return makeTrtcBaseBean(result)
    }

    /**
     * 获取账户相关信息
     */
    override suspend fun getAccountVC(): TrtcBaseBean<VideoAccountVC> {
        // The current time in milliseconds is passed as subPath, so calls made in different
        // milliseconds pass different values.
        val subPath = System.currentTimeMillis().toString()
        val result = api.getAccountVC(subPath).await()

        return makeTrtcBaseBean(result)
    }

    /**
     * Converts field by field and is used by every method here that returns TrtcBaseBean, so
     * callers receive the server code, msg and data unchanged.
     */
    private fun <T> makeTrtcBaseBean(baseBean: BaseBean<T>): TrtcBaseBean<T> {
        val trtcBaseBean = TrtcBaseBean<T>()
        trtcBaseBean.code = baseBean.code
        trtcBaseBean.msg = baseBean.msg
        trtcBaseBean.data = baseBean.data
        return trtcBaseBean
    }

    private fun makeResultMap(code: Int?, msg: String?, data: Any?): Map<String, Any?> {
        return mapOf("key_code" to code, "key_data" to data, "key_message" to msg)
    }

    /**
     * 获取资源文件
     */
    override fun getString(res: Int): String {
        // Resolves the string with the application-level App.app context rather than a caller's
        // context.
        return ResourceManager.getString(App.app, res)
    }

    /**
     * 读取config配置的呼叫方轮询等待时间（秒）
     */
    override fun getConfigWaitingSeconds(): Any? {
        // The lambda accepts only Int, Double or Float values. The result comes back as Any?, so
        // callers must convert the number themselves and handle null.
        val result = GlobalConfigManager.instance.getCommonConfigByKey(
            GlobalConfigManager.keyTrtcCallInWaitingSeconds
        ) { data ->
            data is Int || data is Double || data is Float
        }

        EvydLog.d2File(tag, "getConfigWaitingSeconds: result=$result")

        return result
    }

    /**
     * 呼叫方轮询间隔时长（秒）
     */
    override fun getPollIntervalSeconds(): Any? {
        // Same numeric-type check as getConfigWaitingSeconds, applied to the poll-interval key.
        val result = GlobalConfigManager.instance.getCommonConfigByKey(
            GlobalConfigManager.keyTrtcCallInPollIntervalSeconds
        ) { data ->
            data is Int || data is Double || data is Float
        }

        EvydLog.d2File(tag, "getPollIntervalSeconds: result=$result")

        return result
    }

    /**
     * 通知FloatService停止提醒
     */
    override fun stopRemind(context: Context?) {
        try {
            // The only extra is intent_flag=2. If context is null, the safe call skips
            // startService. Any exception from building or starting the service is printed and
            // swallowed, so callers get no failure signal.
            val intent = Intent(context, FloatService::class.java).apply {
                putExtra("intent_flag", 2)
            }
            context?.startService(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
