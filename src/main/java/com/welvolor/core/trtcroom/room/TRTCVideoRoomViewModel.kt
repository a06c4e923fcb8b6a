package com.welvolor.core.trtcroom.room

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.welvolor.core.trtc.net.IVideoProvider
import com.welvolor.core.trtcroom.bean.RoomMember
import com.welvolor.core.trtcroom.bean.RoomMemberDetail
import com.welvolor.log.EvydLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * ViewModel for TRTCVideoRoom business logic and data management
 */
class TRTCVideoRoomViewModel : ViewModel() {

    companion object {
        private const val TAG = "TRTCVideoRoomViewModel_LOG"
        private const val LOG_REPORT_SOURCE = "TRTCVideoRoomViewModel"
    }

    // Room member information map with user ID as key
    private val _roomMemberMap = MutableLiveData<Map<String, RoomMemberDetail>>(HashMap())
    val roomMemberMap: MutableLiveData<Map<String, RoomMemberDetail>> = _roomMemberMap

    // Latest map handed to postValue, available before the main thread applies it
    private var mLatestMemberMap: Map<String, RoomMemberDetail> = HashMap()

    // Current user identity
    private val _currentUserIdentity = MutableLiveData<String>("")

    // Room members updated event - triggered after fetching room members
    val roomMembersUpdated = MutableLiveData<Unit>()

    // Event when should exit room (with error code)
    val shouldExitRoom = MutableLiveData<Int?>(null)

    // answerVC result: success/fail, message
    val answerVCResult = MutableLiveData<Pair<Boolean, String?>>()

    // Current order ID and room ID
    private var mOrderId: String? = null
    private var mRoomId: String? = null

    // Current user ID
    private var mCurrentUserId: String? = null

    /**
     * Initialize ViewModel with route parameters
     */
    fun initParams(orderId: String?, roomId: Int?, currentUserId: String) {
        this.mOrderId = orderId
        // roomId is kept as a string because the provider calls take it that way. A null roomId
        // stays null and makes every fetch post 99020.
        this.mRoomId = roomId?.toString()
        this.mCurrentUserId = currentUserId
    }

    /**
     * Fetch room members from server
     */
    fun fetchRoomMembers() {
        val provider = IVideoProvider.videoProvider
        if (provider == null) {
            EvydLog.d2File(TAG, "IVideoProvider is null, cannot fetch room members")
            logEvent("getRoomMemberResult", "video_provider_null")
            // Exit codes used in this class: 99018 no provider, 99019 null order ID, 99020 null
            // room ID, 99021 API failure, 99022 exception, 99011 too few members, 99030/99031
            // leave finished/threw.
            shouldExitRoom.postValue(99018)
            return
        }

        val orderId = mOrderId
        val roomId = mRoomId

        if (orderId == null) {
            EvydLog.d2File(TAG, "OrderId is null, cannot fetch room members")
            logEvent("getRoomMemberResult", "order_id_null")
            shouldExitRoom.postValue(99019)
            return
        }

        if (roomId == null) {
            EvydLog.d2File(TAG, "RoomId is null, cannot fetch room members")
            logEvent("getRoomMemberResult", "room_id_null")
            shouldExitRoom.postValue(99020)
            return
        }

        // The coroutine is tied to viewModelScope and is cancelled when the ViewModel is cleared.
        // postValue keeps LiveData updates valid from any thread.
        viewModelScope.launch {
            try {
                val response = provider.getRoomMember(orderId, roomId)
                if (!response.isSuccess) {
                    EvydLog.e2File(TAG, "getRoomMember failed: code=${response.code}, msg=${response.msg}")
                    logEvent(
                        "getRoomMemberResult",
                        "apiFail",
                        mapOf("code" to response.code, "msg" to (response.msg ?: "unknown error"))
                    )
                    shouldExitRoom.postValue(99021)
                    return@launch
                }
                EvydLog.e2File(TAG, "getRoomMember success: code=${response.code}, msg=${response.msg}")
                // A null payload only logs "dataNull". The map is left unchanged and no exit code
                // is posted, unlike an API failure.
                if (response.data != null) {
                    // A non-RoomMember payload becomes null through as?. An empty map is then
                    // still posted and logged as success with memberCount 0.
                    val roomMember = response.data as? RoomMember
                    val map = HashMap<String, RoomMemberDetail>()
                    roomMember?.roomMembers?.forEach { member ->
                        val userId = member.userId
                        // Members who have left and entries without a userId are dropped. A later
                        // entry with a duplicate userId overwrites the earlier one.
                        if (member.isLeave == 0 && userId != null) {
                            map[userId] = member
                            // Update current user identity if this is current user
                            if (userId == mCurrentUserId) {
                                // The identity is only updated when the current user is in the
                                // active list; otherwise the previous value stays.
                                _currentUserIdentity.postValue(member.identity ?: "")
                            }
                        }
                    }

                    postRoomMemberMap(map)
                    EvydLog.d2File(TAG, "Room members fetched: ${map.size}")
                    logEvent("getRoomMemberResult", "success", mapOf("memberCount" to map.size, "code" to response.code))

                    // Notify that the member list was updated
                    roomMembersUpdated.postValue(Unit)
                } else {
                    logEvent("getRoomMemberResult", "dataNull", mapOf("code" to response.code, "msg" to (response.msg ?: "data is null")))
                }

            } catch (e: Exception) {
                EvydLog.e2File(TAG, "Error fetching room members: ${e.message}")
                logEvent("getRoomMemberResult", "exception", mapOf("error" to (e.message ?: "unknown error")))
                shouldExitRoom.postValue(99022)
            }
        }
    }

    /**
     * Fetch room members and check if should exit
     * Workflow:
     * 1. Call getRoomMember API to get latest member list
     * 2. Calculate active members (isLeave == 0)
     * 3. If active members <= 1, send exit signal
     */
    fun fetchRoomMembersAndCheckExit() {
        val provider = IVideoProvider.videoProvider
        if (provider == null) {
            EvydLog.d2File(TAG, "IVideoProvider is null, cannot fetch room members")
            logEvent("checkRoomMemberResult", "video_provider_null")
            shouldExitRoom.postValue(99018)
            return
        }

        val orderId = mOrderId
        val roomId = mRoomId

        if (orderId == null) {
            EvydLog.d2File(TAG, "OrderId is null, cannot fetch room members")
            logEvent("checkRoomMemberResult", "order_id_null")
            shouldExitRoom.postValue(99019)
            return
        }

        if (roomId == null) {
            EvydLog.d2File(TAG, "RoomId is null, cannot fetch room members")
            logEvent("checkRoomMemberResult", "room_id_null")
            shouldExitRoom.postValue(99020)
            return
        }

        viewModelScope.launch {
            try {
                val response = provider.getRoomMember(orderId, roomId)

                // Check if response is successful
                if (!response.isSuccess) {
                    EvydLog.e2File(TAG, "getRoomMember failed: code=${response.code}, msg=${response.msg}")
                    logEvent(
                        "checkRoomMemberResult",
                        "apiFailed",
                        mapOf("code" to response.code, "msg" to (response.msg ?: "unknown error"))
                    )
                    shouldExitRoom.postValue(99021)
                    return@launch
                }

                // Update member list
                if (response.data != null){
                    val roomMember = response.data as? RoomMember
                    val map = HashMap<String, RoomMemberDetail>()
                    var activeCount = 0

                    roomMember?.roomMembers?.forEach { member ->
                        val userId = member.userId
                        if (member.isLeave == 0 && userId != null) {
                            map[userId] = member
                            // activeCount counts entries, not distinct IDs. Two active entries
                            // with the same userId give map.size 1 but activeCount 2.
                            activeCount++
                            // Update current user identity if this is current user
                            if (userId == mCurrentUserId) {
                                _currentUserIdentity.postValue(member.identity ?: "")
                            }
                        }
                    }

                    postRoomMemberMap(map)
                    EvydLog.d2File(TAG, "Room members after leave: $activeCount")
                    logEvent(
                        "checkRoomMemberResult",
                        if (activeCount <= 1) "shouldExit" else "continue",
                        mapOf("activeCount" to activeCount, "code" to response.code)
                    )

                    // Check if should exit based on active member count
                    if (activeCount <= 1) {
                        shouldExitRoom.postValue(99011)
                        return@launch
                    } else {
                        // Update UI
                        roomMembersUpdated.postValue(Unit)
                    }
                }

                else{
                    logEvent("checkRoomMemberResult", "dataNull", mapOf("code" to response.code, "msg" to (response.msg ?: "data is null")))
                }

            } catch (e: Exception) {
                EvydLog.e2File(TAG, "Error fetching room members: ${e.message}")
                logEvent("checkRoomMemberResult", "exception", mapOf("error" to (e.message ?: "unknown error")))
                shouldExitRoom.postValue(99022)
            }
        }
    }

    /**
     * Remove a member from the room member map
     * @param userId The user ID of the member leaving
     * @return The current active member count after removal
     */
    fun removeRoomMember(userId: String): Int {
        // The current map is copied, so the map already held by the LiveData and its observers is
        // never mutated in place.
        val currentMap = synchronized(this) {
            val copy = HashMap(mLatestMemberMap)
            copy.remove(userId)
            postRoomMemberMap(copy)
            copy
        }
        // postValue applies the new map later on the main thread, so _roomMemberMap.value can
        // still hold the removed member right after this call. Callers should pass the returned
        // count to checkActiveMemberCountAndNotify rather than let it recount from the LiveData.
        
        // Calculate active member count (people with isLeave == 0)
        return currentMap.values.count { it.isLeave == 0 }
    }

    /**
     * Check active member count and trigger exit if needed
     * @param activeCount Optional: pre-calculated active member count. If null, will calculate from current map.
     */
    fun checkActiveMemberCountAndNotify(activeCount: Int? = null) {
        // A null activeCount recounts from _roomMemberMap.value. That value may not yet reflect a
        // pending postValue from removeRoomMember or a fetch.
        val finalActiveCount = activeCount ?: run {
            var count = 0
            _roomMemberMap.value?.forEach { (_, member) ->
                if (member.isLeave == 0) {
                    count++
                }
            }
            count
        }
        
        EvydLog.d2File(TAG, "checkActiveMemberCountAndNotify: activeCount=$finalActiveCount")
        logEvent(
            "checkActiveMemberCount",
            if (finalActiveCount <= 1) "shouldExit" else "continue",
            mapOf("activeCount" to finalActiveCount)
        )
        
        // Check if should exit based on active member count
        if (finalActiveCount <= 1) {
            shouldExitRoom.postValue(99011)
        } else {
            // Update UI
            roomMembersUpdated.postValue(Unit)
        }
    }

    /**
     * Get active member count (isLeave == 0)
     */
    fun getActiveMemberCount(): Int {
        var count = 0
        _roomMemberMap.value?.forEach { (_, member) ->
            if (member.isLeave == 0) {
                count++
            }
        }
        return count
    }

    /**
     * Get main video user ID based on priority:
     * 1. Share screen (if available)
     * 2. Doctor (if exists)
     * 3. ITSS (if exists)
     * 4. Patient (if exists)
     *
     * @param isSubAvailable Whether share screen is available
     * @param shareScreenUserId The user ID for share screen
     * @param isPortrait Whether in portrait mode (unused)
     */
    fun getMainVideoUserId(
        isSubAvailable: Boolean,
        shareScreenUserId: String?,
        isPortrait: Boolean
    ): String {
        // A null map returns the current user before share screen is considered. The final
        // fallback is "" when no current user ID is set.
        val map = _roomMemberMap.value ?: return mCurrentUserId ?: ""

        // Priority 1: Share screen
        if (isSubAvailable && !shareScreenUserId.isNullOrEmpty()) {
            return shareScreenUserId
        }

        // Priority 2-4: Doctor > ITSS > Patient
        var doctorUserId: String? = null
        var itssUserId: String? = null
        var patientUserId: String? = null

        // Only active members with identity exactly "doctor", "itss" or "patient" count. If
        // several share an identity, the last one iterated wins, and HashMap iteration order is
        // unspecified.
        map.forEach { (userId, member) ->
            if (member.isLeave == 0) {
                when (member.identity) {
                    "doctor" -> doctorUserId = userId
                    "itss" -> itssUserId = userId
                    "patient" -> patientUserId = userId
                }
            }
        }

        // Return in priority order
        return doctorUserId ?: itssUserId ?: patientUserId ?: (mCurrentUserId ?: "")
    }

    /**
     * Get sub view user IDs order based on requirements:
     * Portrait mode:
     *   - ITSS head, then Doctor, then Patient
     * Landscape mode:
     *   - Doctor head, then Patient, then ITSS
     * The main view user is excluded, except the Doctor while share screen is available.
     *
     * @param mainUserId The user ID that is displayed in main view
     * @param isSubAvailable Whether share screen is available
     * @param isPortrait Whether in portrait mode
     */
    fun getSubViewUserOrder(
        mainUserId: String,
        isSubAvailable: Boolean,
        isPortrait: Boolean
    ): List<String> {
        val map = _roomMemberMap.value ?: return emptyList()
        val result = mutableListOf<String>()

        // Categorize all active members by identity
        var doctorUserId: String? = null
        var itssUserId: String? = null
        var patientUserId: String? = null

        map.forEach { (userId, member) ->
            if (member.isLeave == 0) {
                when (member.identity) {
                    "doctor" -> doctorUserId = userId
                    "itss" -> itssUserId = userId
                    "patient" -> patientUserId = userId
                }
            }
        }

        if (isPortrait) {
            // Portrait: ITSS > Doctor > Patient
            // Helper to check if user should be excluded
            fun shouldExclude(userId: String?): Boolean {
                return userId == null || 
                       userId == mainUserId
            }

            // Add ITSS if exists and not in main view
            if (!shouldExclude(itssUserId)) {
                // shouldExclude returned false, so itssUserId is non-null here. The !! is needed
                // because a local var assigned inside the forEach lambda cannot be smart-cast.
                result.add(itssUserId!!)
            }
            // Add Doctor if exists and either sharing or not in main view
            if (doctorUserId != null && (isSubAvailable || doctorUserId != mainUserId)) {
                // The doctor is kept even when mainUserId is the doctor's ID, provided share
                // screen is available, because the main view then shows shareScreenUserId. ITSS
                // and patient are still excluded when they equal mainUserId.
                result.add(doctorUserId!!)
            }
            // Add Patient if exists and not in main view
            if (!shouldExclude(patientUserId)) {
                result.add(patientUserId!!)
            }
        } else {
            // Landscape: Doctor > Patient > ITSS
            // Helper to check if user should be excluded
            fun shouldExclude(userId: String?): Boolean {
                return userId == null || 
                       userId == mainUserId
            }

            // Add Doctor if exists and either sharing or not in main view
            if (doctorUserId != null && (isSubAvailable || doctorUserId != mainUserId)) {
                result.add(doctorUserId!!)
            }
            // Add Patient if exists and not in main view
            if (!shouldExclude(patientUserId)) {
                result.add(patientUserId!!)
            }
            // Add ITSS if exists and not in main view
            if (!shouldExclude(itssUserId)) {
                result.add(itssUserId!!)
            }
        }

        return result
    }

    /**
     * Get user name for display
     */
    fun getUserDisplayName(userId: String): String {
        val map = _roomMemberMap.value ?: return ""
        val member = map[userId]
        return member?.userName ?: ""
    }

    /**
     * Check if user is doctor
     */
    fun isDoctor(userId: String): Boolean {
        val map = _roomMemberMap.value ?: return false
        val member = map[userId]
        return member?.identity == "doctor"
    }

    /**
     * Get current user identity
     */
    fun getCurrentUserIdentity(): String {
        // This stays "" until a fetch finds the current user among the active members, and it lags
        // behind any pending postValue.
        return _currentUserIdentity.value ?: ""
    }

    private fun postRoomMemberMap(map: Map<String, RoomMemberDetail>) {
        synchronized(this) {
            mLatestMemberMap = map
            _roomMemberMap.postValue(map)
        }
    }

    /**
     * Log event to IVideoProvider
     */
    private fun logEvent(
        state: String,
        action: String?,
        data: Map<String, Any?>? = null
    ) {
        // Without a provider the event is dropped silently, so these logs never go anywhere in
        // that state.
        val provider = IVideoProvider.videoProvider ?: return
        val logData = mutableMapOf<String, Any>().apply {
            put("source", LOG_REPORT_SOURCE)
            put("state", state)
            put("action", action ?: "")
            val payload = mutableMapOf<String, Any?>()
            // orderId and roomId are added only when non-empty. Entries from data are put
            // afterwards and would overwrite keys with the same name.
            if (mOrderId.isNullOrEmpty().not()) {
                payload["orderId"] = mOrderId ?: ""
            }
            if (mRoomId.isNullOrEmpty().not()) {
                payload["roomId"] = mRoomId ?: ""
            }
            if (!data.isNullOrEmpty()) {
                payload.putAll(data)
            }
            put("data", payload)
        }
        provider.logReport4vc("VC_Video", logData)
    }

    /**
     * Leave the video consultation
     * @param leaveReason Optional leave reason code posted to shouldExitRoom.
     *                    If null, 99030 is used on success and 99031 on exception
     */
    fun leaveVC(leaveReason: Int? = null) {
        val provider = IVideoProvider.videoProvider
        if (provider == null) {
            EvydLog.d2File(TAG, "leaveVC:IVideoProvider is null, cannot leave VC")
            // Trigger exit with provided reason or VIDEO_PROVIDER_NULL
            shouldExitRoom.postValue(leaveReason ?: 99018)
            return
        }

        if (mOrderId == null) {
            shouldExitRoom.postValue(leaveReason ?: 99019)
            EvydLog.d2File(TAG, "leaveVC:OrderId  is null, cannot leave VC")
            return
        }

        if (mRoomId == null) {
            shouldExitRoom.postValue(leaveReason ?: 99020)
            EvydLog.d2File(TAG, "leaveVC:mRoomId  is null, cannot leave VC")
            return
        }

        // This runs on Dispatchers.IO, so every result must go through postValue rather than
        // setting value.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                EvydLog.d2File(TAG, "Calling leaveVC with orderId=$mOrderId, roomId=$mRoomId")
                val response = provider.leaveVC(mOrderId ?: "", mRoomId ?: "")
                EvydLog.d2File(TAG, "leaveVC result: code=${response.code}, msg=${response.msg}, data=${response.data}")
                // A non-Boolean payload throws here. The catch then posts leaveReason or 99031
                // instead of 99030.
                val data = response.data as Boolean?
                val msg = response.msg ?: if (response.isSuccess) "" else "unknown error"
                logEvent(
                    "leaveVCResult",
                    "requestFinish",
                    mapOf("code" to response.code, "data" to (data ?: false), "msg" to msg)
                )
                // Exit with provided reason or default success reason
                shouldExitRoom.postValue(leaveReason ?: 99030)
            } catch (e: Exception) {
                EvydLog.e2File(TAG, "Error calling leaveVC: ${e.message}")
                logEvent(
                    "leaveVCResult",
                    "requestException",
                    mapOf("error" to (e.message ?: "unknown error"))
                )
                // Exit with provided reason or default exception reason
                shouldExitRoom.postValue(leaveReason ?: 99031)
            }
        }
    }

    /**
     * Notify server that the call was answered and post the result to answerVCResult.
     */
    fun answerVC() {
        val provider = IVideoProvider.videoProvider
        if (provider == null) {
            EvydLog.d2File(TAG, "IVideoProvider is null, cannot answer VC")
            answerVCResult.postValue(Pair(false, "IVideoProvider is null"))
            return
        }

        val orderId = mOrderId
        val roomId = mRoomId
        if (orderId == null || roomId == null) {
            EvydLog.d2File(TAG, "OrderId or RoomId is null, cannot answer VC")
            answerVCResult.postValue(Pair(false, "OrderId or RoomId is null"))
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                EvydLog.d2File(TAG, "Calling answerVC with orderId=$orderId, roomId=$roomId")
                val response = provider.answerVC(orderId, roomId)
                EvydLog.d2File(TAG, "answerVC result: code=${response.code}, msg=${response.msg}, data=${response.data}")
                // Success here is judged by code == 0, not response.isSuccess as in the member
                // fetches. msg is null on success.
                val isSuccess = response.code == 0
                val msg = if (isSuccess) null else (response.msg ?: "Unknown error")
                // A non-Boolean payload throws ClassCastException from this cast. The catch below
                // then reports failure with that exception's message.
                val data = response.data as Boolean?
                logEvent(
                    "answerVCResult",
                    "requestFinish",
                    mapOf("code" to response.code, "data" to (data ?: false), "isSuccess" to isSuccess, "msg" to msg)
                )
                if (isSuccess) {
                    EvydLog.d2File(TAG, "Call answerVC success. code=${response.code}, data=${response.data}")
                } else {
                    EvydLog.d2File(TAG, "Call answerVC failed. code=${response.code}, msg=$msg")
                }
                answerVCResult.postValue(Pair(isSuccess, msg))
            } catch (e: Exception) {
                EvydLog.e2File(TAG, "Error calling answerVC: ${e.message}")
                logEvent(
                    "answerVCResult",
                    "requestException",
                    mapOf("error" to (e.message ?: "unknown error"))
                )
                answerVCResult.postValue(Pair(false, e.message ?: "Network error"))
            }
        }
    }

    /**
     * Get translated string resource by resource ID
     * @param context Optional fallback Context (used if IVideoProvider doesn't provide translation)
     * @param strId String resource ID
     * @return Translated string or null if not found
     */
    fun getString(context: Context?, strId: Int): String? {
        // Try to get translated string from IVideoProvider first
        val provider = IVideoProvider.videoProvider
        // The provider's translation wins. A null from it falls back to the context, and with no
        // context the result is null.
        val providerString = provider?.getString(strId)
        if (providerString != null) {
            return providerString
        }
        // Fallback to default context if IVideoProvider doesn't provide translation
        return context?.applicationContext?.resources?.getString(strId)
    }
}
