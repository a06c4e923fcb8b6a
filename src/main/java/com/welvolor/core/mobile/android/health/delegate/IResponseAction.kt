package com.welvolor.core.mobile.android.health.delegate

import com.welvolor.core.mobile.android.health.activity.TrackActivity
import egnc.moh.base.model.BaseBean

interface IResponseAction {
    /**
     * 获取当前的Activity
     */
    fun getActivity(): TrackActivity?

    fun getActions(): Array<(BaseBean<*>) -> Boolean> {
        return arrayOf()
    }

    /**
     * Runs the actions in order and stops at the first one that returns true; an empty list gives
     * false.
     */
    fun doAction(response: BaseBean<*>): Boolean {
        getActions().forEach {
            val result = it.invoke(response)
            if (result) {
                return true
            }
        }
        return false
    }

}
