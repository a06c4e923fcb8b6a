/*
 * Collects EvydLog entries into a shared in-memory buffer and hands them to a subclass's flushLogs
 * in batches. init registers a log dispatcher whose onLog launches an IO coroutine. Under the
 * mutex, that coroutine splits the entry into lines with formatLogs and appends them, then flushes
 * when needForceFlush says so or the buffer reaches the batch size. A second coroutine flushes on
 * a fixed interval. flushLogs is always called while the mutex is held, and kotlinx Mutex is not
 * reentrant, so implementations must not lock it again.
 */
package egnc.moh.obdetia.nativeLib.log

import android.os.Build
import android.util.Log
import com.welvolor.log.EvydLog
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

abstract class BaseLogEncryptDispatcher {
    companion object {
        private const val LOG_TAG = "BaseLogEncryptDispatcher"
        private const val AES_KEY = "YOUR_AES_KEY"

        /**
         * The check runs after a whole entry is appended, so one long entry that splits into
         * several lines can push a flush above 50 lines.
         */
        private const val BATCH_SIZE = 50// 每BATCH_SIZE条日志刷新一次
        /**
         * This limit applies only to the time, tag and message part in formatLogs; the exception
         * and stack trace part is never split.
         */
        private const val MAX_LOG_LINE_LENGTH = 1024 // 单行最大长度
        private const val FLUSH_INTERVAL_MS = 10 * 1000L// 每FLUSH_INTERVAL_MS毫秒强制刷新一次，避免日志堆积

        private const val FIREBASE_LOG_PREFIX = "####EvydLog--"
    }
    /**
     * Every read and write of the buffer in this class happens inside mutex.withLock, and
     * subclasses reach it through flushLogs under the same lock.
     */
    protected val logBuffer = mutableListOf<String>()
    protected val mutex = Mutex()
    /**
     * SupervisorJob lets one failing coroutine, for example a throwing flushLogs, fail without
     * cancelling the scope and the timer loop.
     */
    protected val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Each call registers another dispatcher object and starts another timer loop, so call it
     * once.
     */
    open fun init() {
        EvydLog.addLogDispatcher(object : EvydLog.ILogDispatcher {
            override fun onLog(tag: String?, msg: String?, tr: Throwable?) {
                // Each entry gets its own coroutine, so the logging caller never waits for the
                // lock, but buffer order across near-simultaneous entries is not guaranteed to
                // match call order.
                scope.launch {
                    mutex.withLock {
                        val needFlush = needForceFlush(tag, msg, tr)
                        val logs = formatLogs(tag, msg, tr) // 格式化日志
                        logBuffer.addAll(logs.filter { it.isNotEmpty() })
                        // 批量刷新条件满足/强制刷新条件达成时处理日志
                        if (needFlush) {
                            // 测试环境下输出提示
                            if (LogRecoveryManager.isTest()) Log.e("RECOVERY_TAG", "needForceFlush 为true，立刻调用flushLogs")
                            flushLogs()
                        } else if (logBuffer.size >= getBatchSize()) {
                            flushLogs()
                        }
                    }
                }
            }
        })

// 定时刷新，避免日志堆积
        scope.launch {
            while (isActive) {
                // The wait comes before the flush, so the first timed flush happens one interval
                // after init. It then repeats even when the buffer is empty.
                delay(getFlushIntervalMs())
                mutex.withLock {
                    flushLogs()
                }
            }
        }
    }

    /**
     * Single-line variant: includes only the exception message, no stack trace, and does no length
     * splitting.
     */
    protected fun formatLog(tag: String, msg: String, tr: Throwable?): String {
        val dateTime = formatDateTime()
        val exception = tr?.let { ">>>[EXCEPTION]-${it.message}" } ?: ""
        return "[$dateTime][TAG]-$tag>>>[MESSAGE]-$msg $exception"
    }

    protected open fun needForceFlush(tag: String?, msg: String?, tr: Throwable?): Boolean {
        return false
    }

    /**
     * A null tag or msg prints as "null" through the string template. Example: a 2500-character
     * header plus message gives chunks of 1024, 1024 and 452. When tr is present, the exception
     * message and full stack trace are appended as one more unsplit entry.
     */
    protected fun formatLogs(tag: String?, msg: String?, tr: Throwable?): List<String> {
        val result = mutableListOf<String>()
        val dateTime = formatDateTime()
        // 第一段日志：包含时间、TAG、MESSAGE，按长度截断
        val tagStr = "[$dateTime][TAG]-$tag>>>"
        val messageStr = "[MESSAGE]-$msg"
        val fullLog = tagStr + messageStr
        var start = 0
        while (start < fullLog.length) {
            val end = minOf(start + MAX_LOG_LINE_LENGTH, fullLog.length)
            val part = fullLog.substring(start, end)
            result.add(part)
            start = end
        }
        // EXCEPTION日志单独一段，带堆栈
        tr?.let {
            val exceptionHead = ">>>[EXCEPTION]-${it.message} - "
            val stackTraceStr = Log.getStackTraceString(it)
            val fullException = exceptionHead + stackTraceStr
            result.add(fullException)
        }
        return result
    }

    abstract fun flushLogs()

    /**
     * When EvydEncryptUtil.encrypt returns null, the entry is returned unencrypted rather than
     * dropped.
     */
    protected fun logEncrypt(logEntry: String): String {
        System.currentTimeMillis()
        val encryptedLogs = EvydEncryptUtil.encrypt(logEntry, AES_KEY)
        val result = encryptedLogs ?: logEntry
        System.currentTimeMillis()
        return result
    }

    protected fun getLogPrefix(): String {
        return FIREBASE_LOG_PREFIX
    }

    // 保证时间格式化在所有 API 下不会因 LocalDateTime 异常
    private fun formatDateTime(): String {
        // Both branches produce the same millisecond pattern. The older branch builds a new
        // SimpleDateFormat on each call, so concurrent coroutines never share one formatter.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val localDateTime = LocalDateTime.now()
            localDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"))
        } else {
            val calendar = Calendar.getInstance()
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
            sdf.format(calendar.time)
        }
    }

    protected fun getBatchSize(): Int {
        return BATCH_SIZE
    }

    private fun getFlushIntervalMs(): Long {
        return FLUSH_INTERVAL_MS
    }

}
