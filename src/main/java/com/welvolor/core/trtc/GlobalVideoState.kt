/*
 * Holds process-wide records of video rooms that were opened and closed, each keyed as
 * "userId_roomId_recordId". The userId comes from the current video provider, and the room and
 * record ids come from RoomInfo. For example, user "u1", room 5 and record 9 give "u1_5_9"; with
 * no provider the key is "null_5_9". update marks a room closed and then emits its RoomInfo to
 * collectors of events. All list access locks on the class object. Because the key uses the user
 * at call time, entries made under another user never match.
 */
package com.welvolor.core.trtc

import com.welvolor.core.trtc.net.IVideoProvider
import com.welvolor.log.EvydLog
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class GlobalVideoState private constructor() {
    companion object {
        @get:JvmName("instance")
        val instance: GlobalVideoState by lazy { GlobalVideoState() }
        @JvmStatic fun getInstance() = instance
    }

    private val _events = MutableSharedFlow<RoomInfo>()
    val events: SharedFlow<RoomInfo> = _events.asSharedFlow()

    suspend fun update(info: RoomInfo) {
        // The emit stays outside this block because Kotlin does not allow a suspension point
        // inside synchronized.
        synchronized(this@GlobalVideoState.javaClass) {
            val video = IVideoProvider.getVideoProvider()
            EvydLog.e2File(
                "videoConsultation",
                "closedRoomList:${video?.userId}_${info.roomId}_${info.recordId}"
            )
            closedRoomList.add("${IVideoProvider.getVideoProvider()?.userId}_${info.roomId}_${info.recordId}")
        }
        // With no replay or buffer, emit waits until current collectors take the value; with no
        // collectors, the value is not kept.
        _events.emit(info)
    }

    fun reset() {
        _events.resetReplayCache()
    }

    fun recordOpenRoom(info: RoomInfo) {
        synchronized(this@GlobalVideoState.javaClass) {
            val video = IVideoProvider.getVideoProvider()
            EvydLog.e2File(
                "videoConsultation",
                "recordOpenRoom:${video?.userId}_${info.roomId}_${info.recordId}"
            )
            openRoomList.add("${IVideoProvider.getVideoProvider()?.userId}_${info.roomId}_${info.recordId}")
        }
    }

    fun isRoomRecorded(info: RoomInfo?): Boolean {
        // True if the key was ever opened or closed; the lists keep duplicates and search them
        // linearly.
        synchronized(this@GlobalVideoState.javaClass) {
            val video = IVideoProvider.getVideoProvider()
            // A null info gives a key ending in "_null_null".
            val currentKey = "${video?.userId}_${info?.roomId}_${info?.recordId}"
            return openRoomList.contains(currentKey) || closedRoomList.contains(currentKey)
        }
    }

    private val openRoomList = arrayListOf<String>()
    private val closedRoomList = arrayListOf<String>()

    fun isRoomClosed(info: RoomInfo?): Boolean {
        synchronized(this@GlobalVideoState.javaClass) {
            val video = IVideoProvider.getVideoProvider()
            val currentKey = "${video?.userId}_${info?.roomId}_${info?.recordId}"
            return closedRoomList.contains(currentKey)
        }
    }
}
