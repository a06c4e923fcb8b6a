/*
 * Lets an implementer list response handlers in actions; doAction tries them in array order and
 * returns true at the first one that handles the response, otherwise false.
 */
package com.welvolor.core.mobile.android.health.delegate

import com.welvolor.core.mobile.android.health.activity.TrackActivity
import egnc.moh.base.model.BaseBean

interface IResponseAction {
    /**
     * 获取当前的Activity
     */
    val activity: TrackActivity?

    val actions: Array<(BaseBean<*>?) -> Boolean>
        get() = arrayOf()

    fun doAction(response: BaseBean<*>?): Boolean {
        actions.forEach {
            val result = it.invoke(response)
            if (result) {
                return true
            }
        }
        return false
    }

}
