/*
 * Scheme handler for video consultations. It logs each incoming URI, then parses the "params"
 * query value as a RoomInfo and starts the consultation on the main thread.
 */
package egnc.moh.obdetia.scheme

import com.blankj.utilcode.util.GsonUtils
import com.welvolor.core.trtc.RoomInfo
import com.welvolor.mobile.scheme.scheme.IHandler
import com.welvolor.mobile.scheme.scheme.RouteRequest
import egnc.moh.obdetia.nativeLib.App
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.startVideoConsultation
import unnamed.videoLogReport

class VideoConsultation : IHandler {
    override fun handle(request: RouteRequest): Boolean {
        val params = request.uri.queryMap["params"]
        // The log is sent before any validation, so malformed links are still recorded.
        videoLogReport(
                mapOf(
                        "source" to "scheme",
                        "data" to request.uri.toString()
                )
        )
        // Missing, blank or unparsable params skip the start silently. handle still returns true.
        if (params?.trim()?.isNotEmpty() == true) {
            runCatching { GsonUtils.fromJson(params, RoomInfo::class.java) }.getOrNull()?.let {
                App.getApp()
                // The coroutine is launched in a fresh Main-dispatcher scope, so handle returns
                // before startVideoConsultation runs.
                CoroutineScope(Dispatchers.Main).launch {
                    startVideoConsultation(it)
                }
            }
        }
        return true
    }
}
