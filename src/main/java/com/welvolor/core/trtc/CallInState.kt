/*
 * Snapshot of an incoming call: permission state, dialog to show, room, account and hangup.
 */
package com.welvolor.core.trtc

data class CallInState(
    val permission: Boolean = false,
    val dialogMode: DialogMode? = null,
    val roomInfo: RoomInfo? = null,
    val isRequestPermission: Boolean = false,
    val account: VideoAccount? = null,
    val hangup: Boolean = false,
    var avatar: String = "",
    val errorMsg: String = ""
)
