/*
 * Handles "close_native" by finishing the activities above the given activity and keeping that
 * activity itself. It claims the call even when activity is null, and it sends no result.
 */
package egnc.moh.base.web.manager.filter

import android.app.Activity
import com.blankj.utilcode.util.ActivityUtils
import egnc.moh.base.web.manager.CallMethodManager

class CloseNative : IFilter {
    override fun handle(
        type: String?,
        id: String?,
        args: String?,
        methodResultCallback: CallMethodManager.CallMethodResultCallback,
        activity: Activity?
    ): Boolean {
       return if ("close_native" == type) {
            activity?.run { ActivityUtils.finishToActivity(activity, false) }
            true
        } else {
            false
        }

    }
}
