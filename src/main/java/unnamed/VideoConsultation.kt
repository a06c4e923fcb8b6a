/*
 * Handles a Flutter channel call about a video consultation: the params are turned into a
 * RoomInfo, logged and reported. A start status opens VideoCallIn on the main thread. Any other
 * status stops push reminders while the app is in the background and passes the room to
 * GlobalVideoState.
 */
package unnamed

import com.blankj.utilcode.util.AppUtils
import com.welvolor.core.trtc.GlobalVideoState
import com.welvolor.core.trtc.RoomInfo
import com.welvolor.core.trtc.VideoStatus
import com.welvolor.core.trtc.videoStatus
import com.welvolor.log.EvydLog
import com.welvolor.push.GsonUtils

import egnc.moh.base.utils.eventlog.manager.LogReportUtils
import egnc.moh.obdetia.push.PushRemindManager

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun videoConsultation(params: Map<String, Any?>, result: MethodChannel.Result) {
    val json = GsonUtils.toJson(params)
    // The map is serialized and parsed again so that its keys bind to RoomInfo fields.
    val roomInfo = GsonUtils.fromJson(json, RoomInfo::class.java)
    EvydLog.e2File("videoConsultation", "received:" + json)


    videoLogReport(mapOf("source" to "ws", "data" to params))
    // A null roomInfo or status goes to the else branch, where stopVideoConsultation then returns
    // without doing anything.
    if (roomInfo?.status?.videoStatus() == VideoStatus.start) {
        CoroutineScope(Dispatchers.Main).launch {
            startVideoConsultation(roomInfo)
        }
    } else {
        if (!AppUtils.isAppForeground()) {
            PushRemindManager.getInstance().stopRemind()
        }
        stopVideoConsultation(roomInfo)
    }
    // Flutter gets 0 at once, before the launched coroutines finish.
    result.success(0)
}

fun videoLogReport(map: Map<String, Any?>) {
    LogReportUtils.getInstance().addDefaultLog("DTX_Video", emptyMap(), map)
}

suspend fun startVideoConsultation(roomInfo: RoomInfo?) {
    // If either roomId or recordId is missing, the call is skipped silently.
    if (roomInfo?.roomId == null || roomInfo.recordId == null) {
        return
    }
    VideoCallIn(roomInfo).go()
}

private fun stopVideoConsultation(roomInfo: RoomInfo?) {
    if (roomInfo == null) return
    CoroutineScope(Dispatchers.Main).launch {
        GlobalVideoState.getInstance().update(roomInfo)
    }
}
