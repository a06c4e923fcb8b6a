/*
 * Supplies response handlers for IResponseAction.actions. Each one checks an API BaseBean and
 * returns true when it has handled the response, which stops the doAction chain. They act on the
 * current TrackActivity: showing a force-end dialog, stopping uploads and finishing, or scheduling
 * a delayed status refresh.
 */
package com.welvolor.core.mobile.android.health.delegate

import com.welvolor.core.mobile.android.health.activity.TrackLogReport
import com.welvolor.core.mobile.android.health.model.ActivityDetail
import com.welvolor.core.mobile.android.health.model.ActivityStatusResponse
import com.welvolor.core.mobile.android.health.track.TrackErrorCode
import com.welvolor.core.mobile.android.health.track.TrackUploadManager
import egnc.moh.base.model.BaseBean

/**
 * 处理一些跟API有关的action
 */
interface IAPIAction : IResponseAction {
    /**
     * 描述：强制结束检查
     * 弹框：保持-》不处理
     * 结束-》结束运动
     */
    fun doEndCheck(response: BaseBean<*>?): Boolean {
        response?.let {
            // Returns true for this code even when activity is null, so later handlers never see
            // an end-check response.
            if (response.code == TrackErrorCode.ERROR_ACTIVITY_END_CHECK) {
                TrackLogReport.display("10-min pop-up")
                activity?.let { act ->
                    act.viewModel.showForceEndDialog(act, response.msg, {
                        TrackLogReport.click("end_button_popup")
                        act.stopLoading()
                        //结束运动
                        act.delegate?.forceEndActivity()
                    }, {
                        act.stopLoading()
                        TrackLogReport.click("stay")
                    })
                }
                return true
            }
        }
        return false
    }

    /**
     * 描述：活动不存在
     * 触发：API返回活动不存在错误码，结束当前活动，finish
     */
    fun doNotExist(response: BaseBean<*>?): Boolean {
        response?.let {
            if (response.code == TrackErrorCode.ERROR_ACTIVITY_NOT_EXIST) {
                TrackUploadManager.getInstance().stop()
                activity?.finish()
                return true
            }
        }
        return false
    }

    /**
     * 描述：后台返回正常数据，轮训刷新UI显示
     */
    fun doRefreshUI(response: BaseBean<*>?): Boolean {
        response?.let {
            // Only a response with code 0 is examined; a remaining duration of 30000 schedules
            // updateByDelay(30000), while zero, negative or null schedules nothing.
            if (response.code == 0) {
                response.data?.let {
                    if (response.data is ActivityStatusResponse) {
                        (response.data as ActivityStatusResponse).remainStatusChangedDurationTs?.let {
                            if (it > 0) {
                                activity?.updateByDelay(it)
                            }
                        }
                    }
                    if (response.data is ActivityDetail) {
                        (response.data as ActivityDetail).remainStatusChangedDurationTs?.let {
                            if (it > 0) {
                                activity?.updateByDelay(it)
                            }
                        }
                    }
                }
            }
        }
        // Always false, even after scheduling, so handlers after this one in the chain still run.
        return false
    }


}
