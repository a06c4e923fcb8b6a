package egnc.moh.base.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.blankj.utilcode.util.Utils

object ExternalUtils {

    /**
     * Opens url in the browser the user chose, from activity or, without one, from the app as a
     * new task.
     */
    @JvmStatic
    fun openInBrowser(activity: Activity?, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (activity != null) {
            activity.startActivity(intent)
        } else {
            Utils.getApp().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
