/*
 * Routes an incoming video-call room to the call-in screen. go() branches on whether the app is in
 * the foreground. If it is, go() runs jumpActivity on the main dispatcher; that method checks the
 * provider's hcp status, skips rooms that are already recorded, then records the room and starts
 * CallInActivity. If it is not, go() shows a notification through PushRemindManager and registers
 * a lifecycle callback that calls go() again once a non-splash activity resumes with a logged-in
 * account.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.Utils
import com.welvolor.core.trtc.CallInActivity
import com.welvolor.core.trtc.GlobalVideoState
import com.welvolor.core.trtc.RoomInfo
import com.welvolor.core.trtc.net.IVideoProvider
import com.welvolor.log.EvydLog
import com.welvolor.push.GsonUtils
import egnc.moh.base.account.AccountManager
import egnc.moh.obdetia.nativeLib.App
import egnc.moh.obdetia.nativeLib.SplashActivity
import egnc.moh.obdetia.push.PushRemindManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * @description
 * video scheme logic helper class
 */
internal class VideoCallIn {
    /**
     * This is set only in the constructor, and it supplies both the mock push payload and the
     * intent extras.
     */
    val roomInfo: RoomInfo

    constructor(roomInfo: RoomInfo) {
        this.roomInfo = roomInfo
    }

    /**
     * go() can run more than once for the same room, because the background path calls it again
     * after a resume. The isRoomRecorded check in jumpActivity stops a second launch once
     * recordOpenRoom has run.
     */
    fun go() {
        val appForeground = AppUtils.isAppForeground()
        if (appForeground) {
            // app when in foreground, not show notify, traditional workflow
            CoroutineScope(Dispatchers.Main).launch {
                jumpActivity()
            }
        } else {
            // app when in background , use push manager tp show notify
            // just use mock scheme call msg to notify
            PushRemindManager.getInstance().handle(mockPushMsg());
            // in background, need to wait activity recover
            jumpByBackground()
        }
    }

    /**
     * Builds JSON shaped like {"displayData":{"source":"hcp","data":<roomInfo>}}, so
     * PushRemindManager handles it like a received push, with roomInfo serialized by Gson.
     */
    fun mockPushMsg(): String {
        val map = HashMap<String, Any>()
        val displayData = HashMap<String, Any>()
        displayData["source"] = "hcp"
        displayData["data"] = roomInfo
        map["displayData"] = displayData

        return GsonUtils.toJson(map)
    }

    /**
     * jump when app is background
     */
    private fun jumpByBackground() {
        //jump after activity is resumed when activity return to foreground or process start
        ActivityUtils.addActivityLifecycleCallbacks(object :
            Utils.ActivityLifecycleCallbacks() {
            // This fires for every resumed activity until it is removed. While the user is not
            // logged in, the callback stays registered and checks again on each later resume.
            override fun onActivityResumed(activity: Activity) {
                super.onActivityResumed(activity)
                // skip splash, back to other than splash
                if (activity is SplashActivity) {
                    return
                }
                //jump after login
                if (AccountManager.getInstance().isLogin) {
                    CoroutineScope(Dispatchers.Main).launch {
                        // After the half-second wait, go() re-checks the foreground state; if the
                        // app still counts as background, it notifies again and registers another
                        // callback.
                        delay(500L)
                        EvydLog.e2File(
                            "videoConsultation",
                            "video start by App switch to front"
                        )
                        go()
                    }
                    // The callback is removed right after the retry is launched, so later resumes
                    // do not start another go().
                    ActivityUtils.removeActivityLifecycleCallbacks(this)
                }
            }
        })
    }


    private suspend fun jumpActivity() {
        //jump directly when app is still running
        val hcpStatus = IVideoProvider.getVideoProvider()?.hcpStatus(
            roomInfo.roomId ?: "",
            roomInfo.recordId ?: -1
        )
        EvydLog.e2File(
            "videoConsultation",
            "scheme call :hcpStatus = $hcpStatus"
        )
        // Anything other than true, including null, ends the flow. The reminder is stopped unless
        // CallInActivity is already on top, in which case it is left alone.
        if (hcpStatus != true) {
            val topActivity = ActivityUtils.getTopActivity()
            if (topActivity !is CallInActivity) {
                PushRemindManager.getInstance().stopRemind()
            }
            return
        }
        // This guard stops the same room from opening twice, for example when go() runs again
        // after a background resume.
        if (GlobalVideoState.getInstance().isRoomRecorded(roomInfo)) {
            videoLogReport(
                mapOf(
                    "state" to "isRecordByMemory",
                    "data" to roomInfo
                )
            )
            EvydLog.e2File(
                "videoConsultation",
                "isRoomRecorded:" + roomInfo.roomId + " - " + roomInfo.recordId
            )
            return
        }
        // mock call trtc call msg to notify UI for preparation
        PushRemindManager.getInstance().handle(mockPushMsg());

        val app = App.getApp()
        // The room is recorded before the activity starts, so any later call for this room stops
        // at the isRoomRecorded check.
        GlobalVideoState.getInstance().recordOpenRoom(roomInfo)
        videoLogReport(
            mapOf(
                "state" to "openCallInActivity",
                "data" to roomInfo
            )
        )
        EvydLog.e2File("videoConsultation", "startActivity CallInActivity")
        val callInIntent = Intent(app, CallInActivity::class.java)
        callInIntent.putExtra("hcUserId", roomInfo.hcUserId)
        callInIntent.putExtra("hcUserName", roomInfo.hcUserName)
        callInIntent.putExtra("roomId", roomInfo.roomId)
        callInIntent.putExtra("recordId", roomInfo.recordId)
        callInIntent.putExtra("visitId", roomInfo.visitId)
        callInIntent.putExtra("popMessage", roomInfo.popMessage)
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context rather than from an activity.
        callInIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        app.startActivity(callInIntent)
    }
}
