/*
 * Buffered log lines are written into day directories under an app-specific external folder, and
 * old files are pruned as new ones are opened. flushLogs takes a snapshot of the inherited
 * logBuffer and turns each group of ten lines into its output form in a coroutine on scope. It
 * restores the original order and appends the lines to the file that getLogFile picks. getLogFile
 * runs cleanOldLogs before choosing a file and checkAndClearOldestFile after creating one. Every
 * file or directory deleted on disk also has its path or time range removed through
 * logRecoveryFilesDao.
 */
package egnc.moh.obdetia.nativeLib.log

import android.os.Build
import android.util.Log

import com.blankj.utilcode.util.AppUtils
import com.welvolor.log.EvydLog

import egnc.moh.base.compat.GlobalConfigManager
import egnc.moh.base.compat.LogFileUploadConfig
import egnc.moh.base.config.EvydEnvironment
import egnc.moh.base.database.DBHelper

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object LogRecoveryDispatcher : BaseLogEncryptDispatcher()  {
    private val logBaseDir: File by lazy {
        File(EvydEnvironment.getApp().applicationContext.getExternalFilesDir(null), "log_recovery").apply {
            if (!exists()) mkdirs()
        }
    }
    /**
     * The config value is in megabytes and becomes bytes here, so 2 gives 2 * 1048576 = 2097152.
     * It is read once, when the object is first initialised.
     */
    private val maxFileSize = (GlobalConfigManager.instance.logRecoveryConfig.config as LogFileUploadConfig?)?.maxFileSize?.times(1024 * 1024) ?: 5 * 1024 * 1024 // 5M 默认值：5M
    private val daysToKeep = (GlobalConfigManager.instance.logRecoveryConfig.config as LogFileUploadConfig?)?.timeoutInterval ?: 30 // 30天默认值：30
    /**
     * This limit counts every file in the whole tree, across all day directories.
     */
    private val maxLogFileCount = (GlobalConfigManager.instance.logRecoveryConfig.config as LogFileUploadConfig?)?.maxFilesCount ?: 100 // 100个：默认值：100
    private val logRecoveryFilesDao = DBHelper.db.logRecoveryFilesDao()
    private const val TIME_FORMAT = "HH-mm-ss"
    private const val DATE_FORMAT = "yyyy-MM-dd"
    private const val LOG_TAG = "LogRecoveryDispatcher"
    private var currentLogFile: File? = null
    const val LOG_FILE_SUFFIX = ".log"

    /**
     * Without recovery permission the base setup is skipped entirely.
     */
    override fun init() {
        if (LogRecoveryManager.instance.allowRecovery()) {
            super.init()
        }
    }


    /**
     * Returns a file whose directory is named in yyyy-MM-dd form and whose name is that date, a
     * dash and HH-mm-ss, followed by .log.
     */
    private fun getLogFile(): File {
        val currentDate: String
        val currentTime: String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val now = LocalDateTime.now()
            currentDate = now.format(DateTimeFormatter.ofPattern(DATE_FORMAT))
            currentTime = now.format(DateTimeFormatter.ofPattern(TIME_FORMAT))
        }else {
            val calendar = Calendar.getInstance()
            val dateFormat = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())
            val timeFormat = SimpleDateFormat(TIME_FORMAT, Locale.getDefault())
            currentDate = dateFormat.format(calendar.time)
            currentTime = timeFormat.format(calendar.time)
        }

        cleanOldLogs()
        val todayDir = File(logBaseDir, currentDate).apply {
            if (!exists()) mkdirs()
        }

        // Reuse the latest file of today while it is still below the size limit
        val existingFile = todayDir.listFiles()?.filter {
            // The time part is zero padded, so the greatest name is the newest file of the day.
            // That file is reused only while its byte length stays under maxFileSize.
            it.name.matches(Regex("^$currentDate-.*\\.log$"))
        }?.maxByOrNull { it.name }?.takeIf { it.length() < maxFileSize }

        if (existingFile != null) {
            currentLogFile = existingFile
            return existingFile
        }

        val newFileName = "$currentDate-$currentTime$LOG_FILE_SUFFIX"
        File(todayDir, newFileName).apply {
            createNewFile()
            // The check runs after creation, so the new file is part of the count.
            checkAndClearOldestFile()
            currentLogFile = this
            return this
        }
    }


    private fun checkAndClearOldestFile() {
        // walk descends into the day directories, so this is the total number of files, not the
        // number of directories.
        val allLogFiles = logBaseDir.walk().filter { it.isFile }.toList()
        if (allLogFiles.size > maxLogFileCount) {
            // Day names sort like dates. A single call deletes at most one file, the
            // smallest-named one in the oldest non-empty directory, so the count can stay above
            // the limit for several calls.
            logBaseDir.listFiles()?.filter {
                it.isDirectory && (it.listFiles()?.isNotEmpty() ?: false)
            }?.sortedBy { it.name }?.first()?.let { oldestDir ->
                oldestDir.listFiles()?.minByOrNull { it.name }?.let { oldestFile ->
                    oldestFile.delete()
                    // A day directory left empty is removed, so later calls skip it.
                    if (oldestFile.parentFile?.listFiles()?.isEmpty() == true) {
                        oldestFile.parentFile?.delete()
                    }
                    EvydLog.d(LOG_TAG, "删除了文件-->${oldestFile.name}-->${oldestFile.absolutePath}")
                    logRecoveryFilesDao.deleteLogRecoveryFileByPath(oldestFile.absolutePath)
                }
            }
            if (isTest()) {
                val logRecoveryFiles = logRecoveryFilesDao.getAllLogRecoveryFiles(1)
                EvydLog.d(LOG_TAG, "已上传文件列表[${logRecoveryFiles.size}]:")
                logRecoveryFiles.forEach {
                    EvydLog.d(LOG_TAG, "        已上传文件: ${it.fileName}-->${it.fileMd5}-->${it.filePath}")
                }
            }
        }
    }


    private fun cleanOldLogs() {
        try {
            // With daysToKeep set to 30, the cutoff is the date 30 days ago.
            val calendar = Calendar.getInstance().apply {
                add(Calendar.DATE, -daysToKeep)
            }
            val cutoffDate = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                calendar.toInstant()
                    .atZone(ZoneId.systemDefault())
                    .toLocalDate()
                    .format(DateTimeFormatter.ofPattern(DATE_FORMAT))
            }else {
                SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(calendar.time)
            }

            logBaseDir.listFiles()?.forEach { dir ->
                if (dir.isDirectory) {
                    // Zero-padded yyyy-MM-dd strings compare in date order. A directory named
                    // exactly the cutoff date is kept, and any earlier one is removed.
                    val isOldDir = dir.name < cutoffDate
                    if (isOldDir) {
                        dir.deleteRecursively()
                        EvydLog.d(LOG_TAG, "删除了目录-->${dir.name}-->${dir.absolutePath}")
                        // The bound is the bare cutoff date, which sorts before every date plus
                        // HH-mm-ss value of the kept cutoff day, so only older records go.
                        logRecoveryFilesDao.deleteBeforeTime(cutoffDate)
                        if (isTest()) {
                            val logRecoveryFiles = logRecoveryFilesDao.getAllLogRecoveryFiles(1)
                            EvydLog.d(LOG_TAG + "_TEST", "已上传文件列表[${logRecoveryFiles.size}]:")
                            logRecoveryFiles.forEach {
                                EvydLog.d(LOG_TAG + "_TEST", "        已上传文件: ${it.fileName}-->${it.fileMd5}-->${it.filePath}")
                            }
                        }
                    }
                }
            }
        }catch (e: Exception) {
            // Failures are only printed, so getLogFile still goes on to pick a file.
            e.printStackTrace()
        }
    }


    override fun flushLogs() {
        if (logBuffer.isEmpty()) return
        // While an upload is running, the buffer stays untouched and is written on a later flush.
        if (LogRecoveryManager.instance.isUploading.value == true) return
        val tempBuffer = ArrayList(logBuffer)
        // Clearing right after the copy lets new lines go into a fresh buffer. If writing later
        // throws, the copied lines are lost.
        logBuffer.clear()

        try {
            // Blank lines are dropped before grouping.
            tempBuffer.filter { it.isNotBlank() }.chunked(10).let { chunks ->
                val tempList = mutableListOf<Pair<Int, List<String>>>()
                val jobs = mutableListOf<Job>()

                chunks.forEachIndexed { index, chunk ->
                    jobs.add(scope.launch {
                        val finalChunk = chunk.map {
                            // Lines stay as plain text in debug builds or in the Preview
                            // environment. Otherwise each line gets getLogPrefix() prepended to
                            // the result of logEncrypt.
                            if (!AppUtils.isAppDebug() && EvydEnvironment.getCurrentEnvironment() != EvydEnvironment.Environments.Preview) {
                                "${getLogPrefix()}${logEncrypt(it.toString())}"
                            } else it.toString()
                        }

                        // Chunks may finish in parallel and in any order, so adding to the list is
                        // guarded. The index is stored so the order can be restored.
                        synchronized(tempList) {
                            tempList.add(index to finalChunk)
                        }
                    })
                }

                if (tempBuffer.any { it.contains("CustomUncaughtExceptionHandler") }) {
                    if (LogRecoveryManager.isTest()) {
                        Log.d("RECOVERY_TAG", "发现崩溃日志，正在写入文件")
                    }
                }
                // The calling thread blocks until every chunk is ready.
                runBlocking {
                    jobs.joinAll()
                }
                // Sorting by index restores the buffer order. getLogFile is called again for each
                // group of ten lines, so a file can grow past maxFileSize by up to one group
                // before a new file starts.
                tempList.sortedBy { it.first }
                    .map { it.second }
                    .flatten().chunked(10)
                    .forEach { chunk ->
                        BufferedWriter(FileWriter(getLogFile(), true)).use { writer ->
                            writer.write(chunk.joinToString("\n") + "\n")
                        }
                    }
            }
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun needForceFlush(tag: String?, msg: String?, tr: Throwable?): Boolean {
        // A tag containing CustomUncaughtExceptionHandler asks the base class to flush at once.
        return  tag?.contains("CustomUncaughtExceptionHandler") == true
    }



    /**
     * 获取缓存目录
     */
    fun getLogCacheDir(): File {
        return logBaseDir
    }

    /**
     * 清空日志
     */
    fun clearLogs() {
        // The root folder is removed as well. The next getLogFile call recreates it through mkdirs
        // on the day directory.
        logBaseDir.deleteRecursively()
    }

    private fun isTest(): Boolean {
        return LogRecoveryManager.isTest()
    }
}
