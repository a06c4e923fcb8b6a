/*
 * Holds a time string in a ViewModel; updateTime pushes each new value and collectors observe it
 * through the read-only uiState.
 */
package com.welvolor.core.trtc

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TRTCVideoViewModel : ViewModel() {

    private val _uiState = MutableStateFlow("00:00:00")
    val uiState: StateFlow<String> = _uiState.asStateFlow()

    fun updateTime(time: String) {
        // StateFlow skips the emission when the new string equals the current one.
        _uiState.update { time }
    }

}
