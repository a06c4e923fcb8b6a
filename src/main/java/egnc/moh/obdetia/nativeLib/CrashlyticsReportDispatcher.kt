/*
 * Collects every message sent through EvydLog, stamps it with the local time and buffers it in
 * memory. The buffer is flushed when 50 entries pile up or every 10 seconds from a background
 * loop, and both paths take the same mutex before touching it. A flush copies and clears the
 * buffer, then encrypts each entry and writes it, prefixed, to the Firebase Crashlytics log.
 * Nothing is captured until init runs.
 */
package egnc.moh.obdetia.nativeLib

import android.os.Build
import com.welvolor.log.EvydLog
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import egnc.moh.obdetia.nativeLib.utils.EvydEncryptUtil
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object CrashlyticsReportDispatcher {
    private const val AES_KEY = "YOUR_AES_KEY"
    private const val FIREBASE_LOG_PREFIX = "####EvydLog--"
    private const val BATCH_SIZE = 50
    private const val FLUSH_INTERVAL_MS = 10_000L // 10 seconds
    private val logBuffer = mutableListOf<String>()
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the periodic flush loop or later
     * appends.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val mutex = Mutex()

    fun init() {
        EvydLog.addLogDispatcher(object : EvydLog.ILogDispatcher {
            override fun onLog(tag: String?, msg: String?, tr: Throwable?) {
                val logEntry =
                    "[${formatDateTime()}][TAG]-${tag}>>>[MESSAGE]-${msg} ${if (tr == null) "" else ">>>[EXCEPTION]-${tr.message}"}"
                // Each log call launches its own coroutine on a thread pool, so concurrent entries
                // may reach the buffer out of call order.
                scope.launch {
                    mutex.withLock {
                        logBuffer.add(logEntry)
                        if (logBuffer.size >= BATCH_SIZE) {
                            flushLogs()
                        }
                    }
                }
            }
        })
        // Periodic flush job
        scope.launch {
            while (isActive) {
                delay(FLUSH_INTERVAL_MS)
                mutex.withLock {
                    flushLogs()
                }
            }
        }
    }

    /**
     * Must run with mutex held, since it reads and clears the shared buffer; a failed encryption
     * drops only that entry.
     */
    private suspend fun flushLogs() {
        if (logBuffer.isEmpty()) return
        val logsToSend = logBuffer.toList()
        logBuffer.clear()
        logsToSend.forEach { logEntry ->
            try {
                val encryptedLog = EvydEncryptUtil.encrypt(logEntry, AES_KEY)
                log("${FIREBASE_LOG_PREFIX}$encryptedLog")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The Calendar branch serves API levels below 26, where java.time is unavailable; both
     * branches use the same pattern.
     */
    fun formatDateTime(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy年MM月dd日 HH时mm分ss秒SSS"))
        } else {
            val currentTimeMillis = Calendar.getInstance()
            SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒SSS", Locale.getDefault()).format(currentTimeMillis.time)
        }
    }

    fun log(message: String) {
        Firebase.crashlytics.log(message)
    }
}
