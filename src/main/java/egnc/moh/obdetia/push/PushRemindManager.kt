/*
 * Runs a timed reminder in response to custom push messages. handle reads hcp video room data from
 * the message and stops early when the user is logged out or the room is already recorded.
 * Otherwise it restarts a Timer whose first tick calls startRemind and a later tick calls
 * stopRemind. The timer and its tick counter are shared by handle, the timer thread and
 * stopRemind, so all of them lock on the single instance.
 */
package egnc.moh.obdetia.push

import com.welvolor.core.trtc.GlobalVideoState
import com.welvolor.core.trtc.RoomInfo
import com.welvolor.log.EvydLog
import com.welvolor.mobile.scheme.EVYDScheme
import com.welvolor.push.GsonUtils
import egnc.moh.base.account.AccountManager
import egnc.moh.base.utils.ExceptionUtils
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

class PushRemindManager {

    /**
     * Compared by identity in each tick, so that tasks of a replaced timer can end themselves.
     */
    private var timer: Timer? = null
    private var timeCount = 0
    private val startDeferMs = 10
    private val stopDeferMs = 120000

    companion object {
        private const val TAG = "PushRemindManager"
        @get:JvmName("instance")
        val instance: PushRemindManager
            get() = SingletonHolder.holder
        @JvmStatic fun getInstance() = instance
    }

    private object SingletonHolder {
        internal val holder = PushRemindManager()
    }

    // 自定义扩展消息处理
    fun handle(message: String) {
        // Parsing, and its file logging, run before the login check.
        val map = hcpVideoConsultation(message) // moh video 首先解析服务端的roomInfo数据
        if (!AccountManager.getInstance().isLogin()) {
            return
        }
        // Only hcp messages carry room data; a room that GlobalVideoState reports as recorded ends
        // handling and leaves any running reminder alone.
        if (map["result"] == true) {
            val room = GsonUtils.fromJson(map["data"]?.toString() ?: "", RoomInfo::class.java)
            if (GlobalVideoState.getInstance().isRoomRecorded(room)) {
                return
            }
        }
        if (!isVideoConsulting()) {
            synchronized(this) {
                timer?.cancel()
                timeCount = 0
                val newTimer = Timer()
                timer = newTimer
                newTimer.schedule(object : TimerTask() {
                    override fun run() {
                        synchronized(this@PushRemindManager) {
                            // cancel() on an old timer does not stop a tick already waiting on
                            // this lock, so that tick checks here and ends its own task.
                            if (timer !== newTimer) {
                                cancel()
                                return
                            }
                            // With a 10 ms delay and period, tick 0 at about 10 ms starts the
                            // reminder, and the tick at count 12001, about 120 s later, stops it.
                            if (0 == timeCount) {
                                startRemind()
                            } else if (maxTimeCount()) {
                                stopRemind()
                                cancel()
                            }
                            timeCount++
                        }
                    }
                }, startDeferMs.toLong(), startDeferMs.toLong())
            }
        } else {
            stopRemind()
        }
    }

    /**
     * displayData may be a nested object or a string holding JSON; source "hcp" yields result true
     * with data as a string, while other sources, a missing key or any logged exception yield
     * result false.
     */
    private fun hcpVideoConsultation(message: String): Map<String, Any?> {
        try {
            EvydLog.e2File(TAG, message)
            val msgObj = JSONObject(message)
            if (msgObj.has("displayData")) {
                val displayData = msgObj.opt("displayData")
                if (displayData is JSONObject) {
                    EvydLog.e2File(TAG, displayData.toString())
                    if (displayData.opt("source") == "hcp") {
                        return mapOf("result" to true, "data" to displayData.opt("data")?.toString())
                    }
                } else if (displayData is String) {
                    val displayDataObj = JSONObject(displayData)
                    if (displayDataObj.opt("source") == "hcp") {
                        return mapOf("result" to true, "data" to displayDataObj.opt("data")?.toString())
                    }
                }
            }
        } catch (e: Exception) {
            EvydLog.e2File(TAG, ExceptionUtils.convert(e))
        }
        return mapOf("result" to false)
    }

    private fun maxTimeCount(): Boolean {
        // The timer ticks every startDeferMs. Integer division: (120000 + 10) / 10 = 12001 ticks.
        return timeCount >= (stopDeferMs + startDeferMs) / startDeferMs
    }

    private fun isVideoConsulting(): Boolean {
        // TODO: 判断当前通话状态
        return false
    }

    private fun startRemind() {
        EVYDScheme.getInstance().process("evydbh://pushRemind/start", null)
    }

    fun stopRemind() {
        // Also called from a tick that already holds this lock, which works because JVM monitors
        // are reentrant.
        synchronized(this) {
            timer?.cancel()
            timeCount = 0
        }
        EVYDScheme.getInstance().process("evydbh://pushRemind/stop", null)
    }
}
