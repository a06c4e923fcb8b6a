/*
 * Collects .log files from the log cache directory for a server-issued recovery task, zips each
 * one and posts it with its time window to the upload endpoint, tracking progress in a task table
 * and a file table. compressAndUploadAllLogs checks its input, saves the task with finish flag 0
 * and registers a wifi listener. Only on wifi does it run listUpload inside a Job kept in
 * currentUploadJob. listUpload drops files already sent, uploads the rest one by one and updates
 * both tables after each success. Wifi loss or logout cancels that Job, and a wifi reconnect
 * replays every unfinished task row.
 */
package egnc.moh.obdetia.nativeLib.log

import android.content.Context

import com.welvolor.log.EvydLog

import egnc.moh.base.account.AccountManager
import egnc.moh.base.account.OnLoginStateChangeListener
import egnc.moh.base.account.model.Model
import egnc.moh.base.database.DBHelper
import egnc.moh.base.database.log.LogRecoveryFilesDao
import egnc.moh.base.database.log.LogRecoveryTaskDao
import egnc.moh.base.database.log.entity.LogRecoveryFilesEntity
import egnc.moh.base.database.log.entity.LogRecoveryTaskEntity
import egnc.moh.base.net.ApiClient
import egnc.moh.obdetia.nativeLib.ApiService
import egnc.moh.obdetia.nativeLib.App

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

import retrofit2.HttpException

/**
 * One shared instance, reached through getInstance, owns the DAOs, the upload flag and the current
 * Job, so every caller sees the same upload state.
 */
class LogRecoveryManager private constructor() : OnLoginStateChangeListener {
    /**
     * Built on first use, so constructing the manager does not yet create the upload client.
     */
    private val apiService: ApiService by lazy {
        ApiClient.createUpload(ApiService::class.java)
    }
    private val logRecoveryTaskDao: LogRecoveryTaskDao = DBHelper.getDb().logRecoveryTaskDao()
    private val logRecoveryFilesDao: LogRecoveryFilesDao = DBHelper.getDb().logRecoveryFilesDao()
    /**
     * Set true by the compareAndSet in compressAndUploadAllLogs and set back to false only in its
     * finally block; observers read it through isUploading.
     */
    private val _isUploading = MutableStateFlow(false)
    val isUploading: StateFlow<Boolean> = _isUploading.asStateFlow()
    private val TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
    /**
     * Created on the first registerNetworkCallback and dropped in unregisterNetworkCallback, so a
     * later task builds a fresh monitor.
     */
    private var mWifiMonitor: WifiConnectivityMonitor? = null
    private val SERVER_TASK_FINISH_YES = "Y"
    private val SERVER_TASK_FINISH_NO = "N"
    private val LOG_FILE_SUFFIX = ".log"
    /**
     * Replaced for each upload run and nulled in its finally block; cancelTask acts through this
     * reference, and the ensureActive checks in listUpload, zipFiles and uploadZipFile read it to
     * stop between steps.
     */
    private var currentUploadJob: Job? = null
    private val LOG_TAG = "LogRecoveryManager"

    companion object {
        /**
         * Volatile so the unsynchronized first read in getInstance sees an instance fully built by
         * another thread.
         */
        @Volatile
        private var sInstance: LogRecoveryManager? = null

        /**
         * The JVM getter is renamed to instance because a getter named getInstance would clash
         * with the getInstance function below.
         */
        @get:JvmName("instance")
        val instance: LogRecoveryManager
            get() = getInstance()

        fun getInstance(): LogRecoveryManager {
            // Double-checked locking: the second null check inside synchronized stops two threads
            // that both saw null from each building a manager.
            return sInstance ?: synchronized(this) {
                sInstance ?: LogRecoveryManager().apply { sInstance = this }
            }
        }

        // 是否为测试环境
        fun isTest(): Boolean {
            return true
        }
    }

    /**
     * The constructor is private and only getInstance calls it, so this listener registration
     * happens once per process.
     */
    init {
        AccountManager.getInstance().addOnLoginStateChangeListener(this)
    }

    /**
     * Pairs each zip with the .log it came from; startTime comes from the file name and endTime
     * from the last-modified time, both in TIME_FORMAT or empty when unreadable.
     */
    data class ZipResult(
        val zipFile: File?,
        val originalFile: File,
        val startTime: String,
        val endTime: String
    ) {
        override fun toString(): String {
            return "ZipResult(zipFile=$zipFile, startTime='$startTime', endTime='$endTime')"
        }
    }

    private val mWifiChangeListener =
        object : WifiConnectivityMonitor.WifiConnectivityListener {
            override fun onWifiConnected() {
                EvydLog.d2File(LOG_TAG, "wifi已连接，开始上传日志")
                // Restarts tasks from the database rows still flagged 0, not from any in-memory
                // state.
                resumeUnFinishedTask()
            }

            override fun onWifiDisconnected() {
                EvydLog.d2File(LOG_TAG, "wifi已断开，停止上传日志")
                // Cancels only the running Job; the task row keeps finish flag 0, so the next
                // onWifiConnected picks it up again.
                cancelTask()
            }
        }

    fun isExpired(expirationTime: String?): Boolean {
        if (expirationTime == null) return false // 如果没有设置过期时间，则认为未过期

        // Parsed with the same TIME_FORMAT the tables use; a bare yyyy-MM-dd value without a time
        // fails to parse and so counts as not expired.
        val dateFormat = SimpleDateFormat(TIME_FORMAT, Locale.getDefault())
        var expirationDate: Date? = null

        try {
            expirationDate = dateFormat.parse(expirationTime)
        } catch (e: Exception) {
            return false // 解析失败认为日志没有过期
        }

        if (expirationDate == null) {
            return false // 解析失败认为日志没有过期
        }

        val currentDate = Date()
        return currentDate.after(expirationDate) // 比较当前时间和过期时间，false：未过期；true：已过期
    }

    private fun isWifiConnected(context: Context): Boolean {
        return WifiConnectivityMonitor.isWifiConnected(context)
    }

    /**
     * 执行日志压缩和上传
     * upload-->压缩-->调用接口-->更新状态
     * 每次上传创建一个Job
     */
    suspend fun compressAndUploadAllLogs(
        context: Context,
        taskId: String?,
        startTime: String?,
        endTime: String?,
        actionSource: String = "unknown"
    ) {
        // Every early return below leaves _isUploading and currentUploadJob untouched; only the
        // path past compareAndSet reaches the finally block that resets them.
        EvydLog.d2File(
            LOG_TAG,
            "compressAndUploadAllLogs-->taskId=$taskId, startTime=$startTime, endTime=$endTime, actionSource=$actionSource"
        )
        if (!allowRecovery()) {
            EvydLog.d2File(LOG_TAG, "不允许回捞，直接返回")
            return
        }

        if (taskId.isNullOrEmpty()) {
            EvydLog.e2File(LOG_TAG, "入参taskId为空，直接返回")
            return
        }

        if (startTime.isNullOrEmpty() || endTime.isNullOrEmpty()) {
            EvydLog.e2File(LOG_TAG, "入参startTime或endTime为空，直接返回")
            return
        }

        // A quick pre-check before the database work; the compareAndSet further down is what keeps
        // a second concurrent run out.
        if (_isUploading.value) {
            EvydLog.d2File(LOG_TAG, "正常上传中，不响应此次上传任务")
            return
        }

        // A task with finish flag 1 ends the call here, before addOrUpdateTaskInDB could set its
        // flag back to 0.
        val task = logRecoveryTaskDao.getTaskByTaskId(taskId)
        if (task?.finishFlag == 1) {
            EvydLog.d2File(LOG_TAG, " $taskId 对应的上传任务已经完成，直接返回")
            return
        }

        // Saved with flag 0 before the wifi check, so resumeUnFinishedTask can find and restart
        // this task once wifi appears.
        addOrUpdateTaskInDB(taskId, startTime, endTime, false)

        // Registered even when wifi is already up, so a later disconnect can cancel this run and a
        // reconnect can resume it.
        registerNetworkCallback(context)
        if (!isWifiConnected(context)) {
            EvydLog.e2File(LOG_TAG, "当前不是wifi环境，注册wifi监听后直接返回")
            return
        }

        EvydLog.d2File(LOG_TAG, "当前不是wifi环境，继续任务[$taskId] 的上传流程")
        if (!_isUploading.compareAndSet(false, true)) {
            EvydLog.d2File(LOG_TAG, "正常上传中，不响应此次上传任务")
            return
        }
        // This standalone Job, added to the withContext context, becomes the parent of the upload
        // block, so cancelling it stops listUpload without cancelling the caller's coroutine.
        currentUploadJob = Job()
        try {
            withContext(Dispatchers.IO + currentUploadJob!!) {
                listUpload(taskId, startTime, endTime)
            }
        } catch (e: CancellationException) {
            // Cancellation from wifi loss or logout ends up here and is logged, not rethrown, so
            // the caller returns normally.
            EvydLog.e2File(LOG_TAG, "日志上传Job被取消 ${e.message} ")
        } catch (e: Exception) {
            EvydLog.e2File(LOG_TAG, "日志上传过程发生异常 ${e.message} ")
        } finally {
            // 释放资源
            cancelTask()
            // Cancelling a completed Job has no effect; clearing the reference keeps later cancels
            // from reaching an old run.
            currentUploadJob = null
            // 重置状态
            _isUploading.value = false
            EvydLog.d2File(LOG_TAG, "finally. 重置状态 ${_isUploading.value}")
        }
    }

    private suspend fun listUpload(taskId: String, startTime: String, endTime: String) {
        // Each ensureActive throws CancellationException once cancelTask has run, ending the
        // upload between steps.
        currentUploadJob?.ensureActive()

        val logCacheDir: File = LogRecoveryDispatcher.getLogCacheDir()
        if (!logCacheDir.exists() || !logCacheDir.isDirectory) {
            // 日志目录不存在，则直接返回
            EvydLog.e2File(LOG_TAG, "日志缓存目录: ${logCacheDir.absolutePath} 不存在或不是一个目录，直接返回")
            return
        }

        currentUploadJob?.ensureActive()
        // Rows with upload flag 1 are files already sent; they feed the path+MD5 filter below.
        val uploadList = logRecoveryFilesDao.getAllLogRecoveryFiles(1)
        if (isTest()) {
            uploadList.forEach {
                EvydLog.d2File(
                    LOG_TAG + "_TEST",
                    "已上传文件: ${it.fileName}-->${it.fileMd5}-->${it.filePath}-->[创建于：${it.createdTime}-->更新于：${it.lastModifiedTime}]}"
                )
            }

        }

        // 获取所有任务
        if (isTest()) {
            val taskList = logRecoveryTaskDao.getAllTask()
            taskList.forEach {
                EvydLog.d2File(
                    LOG_TAG,
                    "任务信息: ${it.taskId}-->${it.startTime}-->${it.endTime}-->${it.finishFlag}-->[创建于：${it.createdTime}-->更新于：${it.lastModifiedTime}]}"
                )
            }
        }

        currentUploadJob?.ensureActive()
        // Turns the yyyy-MM-dd bounds into file-name form; a bound that is not a bare date becomes
        // empty and leaves that side of the range open.
        val (formatStartTime, formatEndTime) = formatStartAndEndTime(startTime, endTime)

        // 递归遍历所有日志文件
        val sortedLogs = logCacheDir.walk()
            .filter { file ->
                file.name.endsWith(LOG_FILE_SUFFIX)
                        && isInTimeRange(file.name, formatStartTime, formatEndTime)
                        && !isUploadFinished(uploadList, file)  // 路径 + md5 都相同，则认为已经上传过，直接过滤
            }
            .sortedBy { it.name }

        // sortedLogs is a lazy sequence, so each terminal call on it (toList, forEach, none) walks
        // the directory and computes MD5s again.
        currentUploadJob?.ensureActive()
        if (isTest()) {
            EvydLog.d2File(LOG_TAG, "待上传文件数: ${sortedLogs.toList().size}")
            sortedLogs.forEach {
                EvydLog.d2File(
                    LOG_TAG,
                    "待上传文件: ${it.name}-->${it.absolutePath}-->${getFileMD5(it.absolutePath)}"
                )
            }
        }

        // With nothing left to send, the server still gets one request with no file part and
        // finish "Y", and the task row is marked finished once that request succeeds.
        if (sortedLogs.none()) {
            // 如果空，则直接调用服务端接口，并且finish Flag为Y
            EvydLog.d2File(LOG_TAG, "没有待上传文件，直接调用接口，并且完成flag为Y")
            if (uploadZipFile(taskId, null, startTime, endTime, true)) {
                addOrUpdateTaskInDB(taskId, startTime, endTime, true)
            }
            return
        }

        // Every remaining file is zipped before the first upload, so all .zip copies sit on disk
        // together until each is deleted after its own attempt.
        val zipResults = sortedLogs.toList().zipFiles()
        currentUploadJob?.ensureActive()
        // 批量上传
        val size = zipResults.size
        // Worked example with three zips: isFinish checks 0==2, 1==2, then 2==2, so only the third
        // request sends finish Y, and only if both earlier uploads succeeded. One failure means no
        // request in this run sends Y, and the row stays at flag 0.
        var successNum = 0
        zipResults.forEach { result ->
            currentUploadJob?.ensureActive()
            // 只剩最后一个未成功上传时，标记为完成
            val isFinish = successNum == size - 1
            val uploadSuc = uploadZipFile(
                taskId,
                result.zipFile,
                result.startTime,
                result.endTime,
                isFinish
            )
            currentUploadJob?.ensureActive()
            if (uploadSuc) {
                // The file row is written before the task row, so a cancel between the two still
                // records this file as sent, and it is skipped next time.
                successNum++
                addOrUpdateFileInDB(taskId, result)
                currentUploadJob?.ensureActive()
                val isAllFinished = successNum == size
                // Rewrites the task row after each success; its flag becomes 1 only when
                // successNum reaches size.
                addOrUpdateTaskInDB(taskId, startTime, endTime, isAllFinished)
                currentUploadJob?.ensureActive()
                // 全部上传完成，则销毁
                if (isAllFinished) {
                    unregisterNetworkCallback()
                }
            }

            // 删除已压缩的zip文件
            result.zipFile?.delete()
        }
    }


    /**
     * 日志的存储格式是：yyyy-MM-dd-HH-mm-ss.log
     * 查询格式是：yyyy-MM-dd
     *
     * startTime --> 格式化 yyyy-MM-dd -> yyyy-MM-dd-00-00-00
     * endTime --> 格式化 yyyy-MM-dd -> yyyy-MM-dd-23-59-59
     *
     * startTime endTime都可能为空
     */
    private fun formatStartAndEndTime(startTime: String, endTime: String): Pair<String, String> {
        // Only an exact yyyy-MM-dd passes this anchored pattern; a value such as yyyy-MM-dd
        // HH:mm:ss fails and yields an empty bound.
        val dateRegex = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$")

        val formatStartTime = if (dateRegex.matcher(startTime).matches()) {
            startTime + "-00-00-00"
        } else {
            ""
        }

        val formatEndTime = if (dateRegex.matcher(endTime).matches()) {
            endTime + "-23-59-59"
        } else {
            ""
        }

        return Pair(formatStartTime, formatEndTime)
    }

    /**
     * LogName：yyyy-MM-dd-HH-mm-ss.log
     */
    private fun isInTimeRange(logName: String, startTime: String, endTime: String): Boolean {
        // Compares plain strings: every field is zero-padded to a fixed width, so text order
        // matches time order, and the bounds -00-00-00 and -23-59-59 take in whole days at both
        // ends.
        val dateStr = logName.substringBeforeLast('.')
        return if (startTime.isEmpty() && endTime.isNotEmpty()) {
            // 有结束时间
            dateStr <= endTime
        } else if (startTime.isNotEmpty() && endTime.isEmpty()) {
            // 有开始时间
            dateStr >= startTime
        } else if (startTime.isEmpty() && endTime.isEmpty()) {
            // 都为空
            true
        } else {
            // 都不为空
            dateStr >= startTime && dateStr <= endTime
        }
    }

    // 通过路径 + md5判断
    private fun isUploadFinished(uploadList: Array<LogRecoveryFilesEntity>, file: File): Boolean {
        // A file counts as sent only when one row matches both its absolute path and its current
        // MD5; a log that grew after upload gets a new MD5 and is sent again. getFileMD5 runs for
        // each row checked.
        return uploadList.any { it.filePath == file.absolutePath && it.fileMd5 == getFileMD5(file.absolutePath) }
    }

    private fun addOrUpdateTaskInDB(
        taskId: String,
        startTime: String,
        endTime: String,
        isTaskFinished: Boolean
    ) {
        // Read first so an existing row keeps its createdTime; the finish flag, range and
        // lastModifiedTime are always overwritten.
        var task = logRecoveryTaskDao.getTaskByTaskId(taskId)
        val nowTime = getCurrentTimeFormatted()

        val isNew = task == null

        val newTask = task ?: LogRecoveryTaskEntity().apply {
            this.createdTime = nowTime
        }

        newTask.apply {
            finishFlag = if (isTaskFinished) 1 else 0
            this.taskId = taskId
            this.startTime = startTime
            this.endTime = endTime
            this.lastModifiedTime = nowTime
        }

        EvydLog.d2File(
            LOG_TAG,
            "${if (isNew) "新增" else "更新"}任务表记录-->${newTask.taskId}-->${newTask.startTime}-->${newTask.endTime}-->${newTask.finishFlag}"
        )
        // New and existing rows both go through addTask; a row that already exists is passed back
        // as the same object it was read as.
        logRecoveryTaskDao.addTask(newTask)
    }

    private fun addOrUpdateFileInDB(taskId: String, zipResult: ZipResult) {
        // 根据路径判定
        var file = logRecoveryFilesDao.getLogRecoveryFileByPath(zipResult.originalFile.absolutePath)
        val nowTime = getCurrentTimeFormatted()

        val isNew = file == null

        val newFile = file ?: LogRecoveryFilesEntity().apply {
            this.createdTime = nowTime
        }

        newFile.apply {
            this.taskId = taskId
            this.filePath = zipResult.originalFile.absolutePath
            this.fileName = zipResult.originalFile.name
            this.uploadFlag = 1
            // The MD5 is taken from the .log as it is now, not from the zip, which is what
            // isUploadFinished compares on later runs.
            this.fileMd5 = getFileMD5(zipResult.originalFile.absolutePath)
            this.fileTime =
                zipResult.originalFile.name.removeSuffix(LOG_FILE_SUFFIX)  // 删除掉.log后缀
            this.lastModifiedTime = nowTime
        }

        EvydLog.d2File(
            LOG_TAG,
            "${if (isNew) "新增" else "更新"}文件表记录-->${newFile.filePath}-->${newFile.fileMd5}"
        )
        logRecoveryFilesDao.addLogRecoveryFile(newFile)
    }


    /**
     * 压缩日志文件，每个.log文件生成同目录下对应的.zip文件
     */
    private fun List<File>.zipFiles(): List<ZipResult> {
        return this.map {
            // Checked once per file so that a cancel stops zipping between files.
            currentUploadJob?.ensureActive()
            // Written next to the log as name.log.zip, holding a single entry named after the log.
            val zipFile = File(it.parentFile, "${it.name}.zip")
            ZipOutputStream(FileOutputStream(zipFile)).use { zipOut ->
                zipOut.putNextEntry(ZipEntry(it.name))
                FileInputStream(it).use { fis ->
                    val buffer = ByteArray(1024)
                    var length: Int
                    // Copies in 1024-byte chunks until read returns -1 at end of file.
                    while (fis.read(buffer).also { n -> length = n } != -1) {
                        zipOut.write(buffer, 0, length)
                    }
                }
                zipOut.closeEntry()
            }

            val startTime = getTimeByFile(it)
            val endTime = getLastModifyTimeByFile(it)
            ZipResult(zipFile, it, startTime, endTime)
        }.toList()
    }

    private fun cancelTask() {
        EvydLog.d2File(LOG_TAG, "cancelTask")
        // Only cancels; the finally block of compressAndUploadAllLogs resets the flag and the Job
        // reference.
        currentUploadJob?.cancel()
    }

    private fun resumeUnFinishedTask() {
        EvydLog.d2File(LOG_TAG, "resumeUnFinishedTask")
        // Flag 0 rows are tasks saved by compressAndUploadAllLogs for which the server has not yet
        // accepted every file.
        val taskList = logRecoveryTaskDao.getTaskByFinishFlag(0)
        if (isTest()) {
            taskList.forEach {
                EvydLog.d2File(LOG_TAG, "未完成任务-->${it.taskId}-->${it.startTime}-->${it.endTime}")
            }
        }
        if (taskList.isNotEmpty()) {
            // Tasks run one after another in a single coroutine, so each call sees _isUploading
            // back at false after the previous call's finally block, unless another upload started
            // meanwhile.
            GlobalScope.launch(Dispatchers.IO) {
                taskList.forEach {
                    compressAndUploadAllLogs(
                        App.getApp().applicationContext,
                        it.taskId,
                        it.startTime,
                        it.endTime,
                        "wifi_resume"
                    )
                }
            }
        }
    }

    // 注册wifi监听
    private fun registerNetworkCallback(context: Context) {
        if (mWifiMonitor == null) {
            // The monitor keeps the application context rather than the caller's, so it holds no
            // Activity.
            mWifiMonitor = WifiConnectivityMonitor(context.applicationContext)
        }
        mWifiMonitor?.addWifiConnectivityListener(mWifiChangeListener)
    }

    // 取消wifi监听
    private fun unregisterNetworkCallback() {
        // 退出wifi监听
        mWifiMonitor?.removeWifiConnectivityListener(mWifiChangeListener)
        // Called from listUpload only after every zip of a task was accepted; the next task
        // registers a new monitor.
        mWifiMonitor?.unInit()
        mWifiMonitor = null
    }

    // 上传ZIP文件
    private suspend fun uploadZipFile(
        taskId: String,
        zipFile: File?,
        startTime: String,
        endTime: String,
        isTaskFinish: Boolean = false
    ): Boolean {
        EvydLog.d2File(
            LOG_TAG,
            "正在上传压缩文件: $taskId-->${zipFile?.name}-->$startTime-->$endTime-->$isTaskFinish"
        )
        // With a null zipFile there is no file part; that is how the empty-list path reports the
        // finish without any data.
        val requestFile: RequestBody? =
            zipFile?.asRequestBody("application/zip".toMediaTypeOrNull())
        val body =
            if (zipFile != null && requestFile != null) MultipartBody.Part.createFormData(
                "file",
                zipFile.name, requestFile
            ) else null

        // The server receives the form fields taskId, logsStartTime, logsEndTime and finish, where
        // finish is Y or N.
        val taskIdPart = MultipartBody.Part.createFormData("taskId", taskId)
        val startTimePart = MultipartBody.Part.createFormData("logsStartTime", startTime)
        val endTimePart = MultipartBody.Part.createFormData("logsEndTime", endTime)
        val isFinishPart = MultipartBody.Part.createFormData(
            "finish", if (isTaskFinish)
                SERVER_TASK_FINISH_YES else SERVER_TASK_FINISH_NO
        )
        val multipartBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addPart(taskIdPart)
            .addPart(startTimePart)
            .addPart(endTimePart)
            .addPart(isFinishPart)
            .apply { body?.let { addPart(it) } }
            .build()

        try {
            // Checked again just before the request, so a cancel after zipping skips the network
            // call.
            currentUploadJob?.ensureActive()
            val response = apiService.uploadLogFile(multipartBody)
            if (response.isSuccess) {
                EvydLog.d2File(LOG_TAG, "任务[$taskId：${zipFile?.absolutePath}]日志上传接口调用成功")
                return true
            } else {
                EvydLog.e2File(
                    LOG_TAG,
                    "任务[$taskId：${zipFile?.absolutePath}]日志上传接口调用失败: [${response.code} : ${response.msg}]"
                )
                return false
            }
        } catch (e: IOException) {
            EvydLog.e2File(LOG_TAG, "任务[$taskId：${zipFile?.absolutePath}]日志上传接口调用网络请求错误 ${e.message} ")
            return false
        } catch (e: HttpException) {
            EvydLog.e2File(LOG_TAG, "任务[$taskId：${zipFile?.absolutePath}]日志上传接口调用HTTP请求错误 ${e.message} ")
            return false
        } catch (e: CancellationException) {
            EvydLog.e2File(
                LOG_TAG,
                "任务[$taskId：${zipFile?.absolutePath}]日志上传接口调用CancellationException ${e.message} "
            )
            // Rethrown so that listUpload's loop and withContext stop; every other failure returns
            // false and the loop moves on to the next zip.
            throw e
        } catch (e: Exception) {
            EvydLog.e2File(LOG_TAG, "任务[$taskId：${zipFile?.absolutePath}]日志上传接口调用异常 ${e.message} ")
            return false
        }
    }

    /**
     * 通过文件名，获取开始时间
     */
    private fun getTimeByFile(logFile: File): String {
        return if (logFile.isFile
            && logFile.name.endsWith(LOG_FILE_SUFFIX)
            && logFile.exists()
        ) {
            try {
                val parts = logFile.name
                    .removeSuffix(LOG_FILE_SUFFIX)
                    .split('-')
                // A name of the form yyyy-MM-dd-HH-mm-ss splits on '-' into six parts and is
                // rebuilt as yyyy-MM-dd HH:mm:ss; fewer parts give an empty string.
                if (parts.size >= 6) {
                    // List destructuring stops at component5, so the seconds are read by index.
                    val (year, month, day, hour, minute) = parts
                    val second = parts[5]
                    val datePart = "${year}-${month}-${day}"
                    val timePart = "${hour}:${minute}:${second}"
                    "$datePart $timePart"
                } else {
                    EvydLog.e2File(LOG_TAG, "Filename does not match expected format.")
                    ""
                }
            } catch (e: Exception) {
                EvydLog.e2File(LOG_TAG, "Error parsing date from filename ${logFile.name}: ${e.message}")
                ""
            }
        } else {
            ""
        }
    }

    /**
     * 获取文件最后修改时间
     */
    private fun getLastModifyTimeByFile(logFile: File): String {
        return if (logFile.isFile
            && logFile.exists()
        ) {
            val dateFormat = SimpleDateFormat(TIME_FORMAT, Locale.getDefault())
            // The file's last-modified time serves as the end of the span the log covers.
            dateFormat.format(Date(logFile.lastModified()))
        } else {
            ""
        }
    }

    /**
     * 获取文件MD5值
     */
    private fun getFileMD5(filePath: String): String? {
        val file = File(filePath)
        // Returns null for a missing or unreadable file, and such a file never matches a row that
        // stores a real MD5.
        if (!file.exists()) {
            return null
        }
        try {
            val buffer = ByteArray(1024)
            val digest = MessageDigest.getInstance("MD5")
            FileInputStream(file).use { fileInputStream ->
                var bytesRead: Int
                while (fileInputStream.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }

            val md5Bytes = digest.digest()
            val md5Hex = StringBuilder()
            for (md5Byte in md5Bytes) {
                // %02x on a Byte adds 256 to negative values, so each byte gives exactly two
                // lowercase hex digits and the result has 32 characters.
                md5Hex.append(String.format("%02x", md5Byte))
            }
            return md5Hex.toString()
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * 登录状态变更：如果是LOGOUT和LOGOUT_REMOVE_ACCOUNT，则全部退出，不回捞日志
     */
    override fun onLoginStateChange(userData: Model.UserData?) {
        EvydLog.d2File(LOG_TAG, "登录状态变化，当前loginStatus:${userData?.loginStatus}")
        // Only the two logout states act; any other status, or a null user, leaves a running
        // upload alone.
        if (userData?.loginStatus == "LOGOUT" || userData?.loginStatus == "LOGOUT_REMOVE_ACCOUNT") {
            EvydLog.d2File(LOG_TAG, "退出登录，停止所有任务")
            // Cancels the running Job only; unfinished task rows stay and can resume on the next
            // wifi connect.
            cancelTask()
        }
    }

    private fun getCurrentTimeFormatted(): String {
        val currentTime = Date()
        // A new formatter is built on every call, since a SimpleDateFormat must not be shared
        // between the IO threads that call this.
        val formatter = SimpleDateFormat(TIME_FORMAT, Locale.getDefault())
        return formatter.format(currentTime)
    }

    /**
     * 是否允许回捞日志
     */
    fun allowRecovery(): Boolean {
        // Checked first in compressAndUploadAllLogs; if it returns false, each call returns before
        // any database write.
        return true
    }

}
