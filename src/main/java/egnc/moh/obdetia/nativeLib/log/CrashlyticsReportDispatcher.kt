/*
 * A singleton flushLogs that drains the shared buffer and sends each line to Firebase Crashlytics
 * as a custom log, encrypted and prefixed. It relies on the base class calling it under the mutex.
 */
package egnc.moh.obdetia.nativeLib.log

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

object CrashlyticsReportDispatcher: BaseLogEncryptDispatcher() {
    private const val LOG_TAG = "CrashlyticsReportDispatcher"

    override fun flushLogs() {
        if (logBuffer.isEmpty()) return
        // 拷贝当前缓存并清空
        val logEntries = ArrayList(logBuffer)
        logBuffer.clear()
        for (entry in logEntries) {
            try {
                val encrypted = logEncrypt(entry.toString())
                firebaseLogReport("${getLogPrefix()}$encrypted")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun firebaseLogReport(message: String) {
        Firebase.crashlytics.log(message)
    }
}
