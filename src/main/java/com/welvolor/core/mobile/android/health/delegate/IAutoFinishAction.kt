/*
 * Detects that the server ended an activity automatically and asks the delegate to show the
 * auto-finish dialog. An abort is recognized either by the auto-abort error code or by endType 2
 * on an ActivityDetail or ActivityDataReponse payload.
 */
package com.welvolor.core.mobile.android.health.delegate

import com.welvolor.core.mobile.android.health.model.ActivityDataReponse
import com.welvolor.core.mobile.android.health.model.ActivityDetail
import com.welvolor.core.mobile.android.health.track.TrackErrorCode
import egnc.moh.base.model.BaseBean

/**
 * 处理一些跟API有关的action
 */
interface IAutoFinishAction : IResponseAction {

    fun doAutoFinish(response: BaseBean<*>?): Boolean {
        response?.let { it ->
            var isAbort = false
            var status: String? = null
            // On the error-code path the payload is not read, so status stays null when it is
            // passed to the dialog.
            if (response.code == TrackErrorCode.ERROR_ACTIVITY_AUTO_ABORT) {
                isAbort = true
            } else {
                it.data?.let { data ->
                    when (data) {
                        is ActivityDetail -> {
                            data.endType?.let { endTpe ->
                                if (endTpe == 2L) {
                                    isAbort = true
                                }
                            }
                            status = data.status
                        }
                        is ActivityDataReponse -> {
                            data.endType?.let { endTpe ->
                                if (endTpe == 2L) {
                                    isAbort = true
                                }
                            }
                            status = data.status
                        }
                    }
                }
            }
            if (isAbort) {
                activity?.let {
                    it.delegate?.showAutoFinishDialog(status)
                }
                // True even if activity is null, which ends the doAction chain; any other endType,
                // or no payload, returns false.
                return true
            }
        }
        return false
    }
}
