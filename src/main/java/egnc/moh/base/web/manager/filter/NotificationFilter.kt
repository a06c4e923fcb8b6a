/*
 * Answers "check_push_notification_permission" by asking NotificationManagerCompat whether the app
 * may post notifications. It reports code 0 "success" or -1 "failure" with no data, and every
 * other type returns false.
 */
package egnc.moh.base.web.manager.filter

import android.app.Activity
import androidx.core.app.NotificationManagerCompat
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.web.manager.CallMethodManager

class NotificationFilter : IFilter {
    override fun handle(
        type: String?,
        id: String?,
        args: String?,
        methodResultCallback: CallMethodManager.CallMethodResultCallback,
        activity: Activity?
    ): Boolean {
        if (type == "check_push_notification_permission") {
            // The check uses the application from EvydEnvironment, not the passed activity, so it
            // also works when activity is null.
            if (NotificationManagerCompat.from(EvydEnvironment.getApp()).areNotificationsEnabled()) {
                methodResultCallback.onCallMethodResult(type, null, 0, "success")
            } else {
                methodResultCallback.onCallMethodResult(type, null, -1, "failure")
            }

            return true
        }

        return false


    }
}
