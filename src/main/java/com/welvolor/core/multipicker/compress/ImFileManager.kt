/*
 * Queues files and runs them one at a time through an upload pipeline, then reports each outcome
 * to the listener registered under that file's path. addFile stores the listener in a path-keyed
 * map and either starts the request at once or queues it, and each run executes start on its own
 * single-thread executor. A run gets an upload token for the thumbnail, uploads the thumbnail,
 * compresses the image or video, gets a second token for the compressed file and uploads it,
 * filling one shared ResultDataBean along the way. Every run ends in failCallback or
 * successCallback, which clear isRunning, notify and drop the listener, and start the next queued
 * request.
 */
package com.welvolor.core.multipicker.compress

import android.content.Context
import com.blankj.utilcode.util.GsonUtils
import com.welvolor.core.multipicker.compress.util.CompressFileUtils
import com.welvolor.core.multipicker.event.EventLogReport
import com.welvolor.core.multipicker.selectpic.util.FileUtils
import com.welvolor.core.multipicker.selectpic.util.Utils
import com.welvolor.core.multipicker.upload.ImFileApiManager
import com.welvolor.log.EvydLog
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.ceil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Used as a process-wide singleton through instance, because the queue, the running flag and the
 * listener map must be shared by every caller.
 */
class ImFileManager {

    companion object {
        const val TAG = "ImFileManager"
        /**
         * Reported to the listener when addFile rejects an empty parameter; ERROR_CODE_COMPRESS
         * covers compression failures and ERROR_CODE_UPLOAD covers token and upload failures.
         */
        const val ERROR_CODE_OTHER = -1
        const val ERROR_CODE_COMPRESS = 101
        const val ERROR_CODE_UPLOAD = 102
        /**
         * Relative endpoint used by both token requests, for the thumbnail and for the compressed
         * file.
         */
        const val GET_UPLOAD_TOKEN = "api/hm-dtx/app/im/upload-token"
        /**
         * Internal codes passed to OnCompressCallback.onFailure by the second video pass;
         * compressVideoProcess maps both to ERROR_CODE_COMPRESS before the listener sees them.
         */
        const val COMPRESS_ERROR_CODE_OVERSIZE = 200
        const val COMPRESS_ERROR_CODE_FAIL = 201

        @JvmStatic
        @get:JvmName("instance")
        val instance: ImFileManager by lazy {
            ImFileManager()
        }
        /**
         * Lets Java callers use ImFileManager.getInstance() as well as the instance getter.
         */
        @JvmStatic fun getInstance() = instance

        /**
         * 50M
         */
        const val COMPRESSED_FILE_MAX_SIZE = 50 * 1024 * 1024L
    }

    /**
     * Volatile because it is set on the executor and network callback threads and read by addTask
     * on the caller's thread.
     */
    @Volatile
    private var isRunning = false
    /**
     * Holds the context from the latest addFile call; both compressors are started with it, so
     * compression does nothing while it is null.
     */
    private var mContext: Context? = null
    /**
     * Keyed by the original file path, so a second addFile with the same path replaces the earlier
     * listener and only the latest one is notified. Callbacks read and remove entries from other
     * threads, hence the synchronized map.
     */
    private val mFileCallbackMap = Collections.synchronizedMap(mutableMapOf<String, OnFileCallback?>())
    /**
     * Only the most recently started run is kept, which is the one cancelAllTasks interrupts.
     */
    private var mTaskFuture : Future<*>? = null
    /**
     * Compression callbacks compare this by identity with the request they were started for and
     * drop their result when it has changed.
     */
    internal var mCurrentTask: RequestDataBean? = null
    /**
     * Built up across steps: the thumbnail token adds path and thumbFileId, the file token adds
     * width, height and fileId, and the final upload adds length, paths, thumbnail size and mime
     * type.
     */
    private var mCurrentResult: ResultDataBean? = null
    /**
     * Holds requests waiting behind the running one; onSingleTaskFinished takes them from the head
     * in FIFO order.
     */
    private var mTaskQueue = LinkedBlockingQueue<RequestDataBean>()

    fun addFile(ctx: Context, channelId: String, memberId: String, type: String, path: String, thumbPath: String, callback: OnFileCallback) {
        log("addFile, channelId: $channelId, memberId: $memberId, type: $type, path: $path, thumbPath: $thumbPath")
        // memberId is not checked here; it is later dereferenced with !! when a token is
        // requested.
        if (
            channelId.isEmpty()
            || path.isEmpty()
            || type.isEmpty()
            || thumbPath.isEmpty()
        ) {
            callback.onFailure(ERROR_CODE_OTHER, "empty request parameter")
            log("empty request parameter")
            return
        }
        //传参校验结束

        mContext = ctx

        //构建dataBean
        val dataBean = RequestDataBean()
        with(dataBean) {
            this.channelId = channelId
            this.memberId = memberId
            this.type = type
            this.path = path
            this.thumbPath = thumbPath
        }

        //callbackList map记录下
        mFileCallbackMap[path] = callback

        // The listener is registered before queuing, so queryTasks and getTaskNumber count the
        // request even while it waits.
        addTask(dataBean)
    }

    /**
     * Shares the instance lock with onSingleTaskFinished, so deciding between running now and
     * queuing cannot interleave with taking the next queued request.
     */
    @Synchronized
    private fun addTask(data: RequestDataBean) {
        // Runs at once only when nothing is active and nothing is waiting; otherwise it queues,
        // which keeps requests in arrival order.
        if (!isRunning && mTaskQueue.isEmpty()) {
            runTask(data)
        } else {
            // 将任务添加到队列尾部
            mTaskQueue.offer(data)
        }
    }

    private fun runTask(data: RequestDataBean) {
        // Set before submitting, so an addTask that arrives while start is still being scheduled
        // queues instead of starting a second run.
        isRunning = true
        // A fresh executor per run; shutdown right after submit lets the submitted start finish
        // and then ends the thread, so no executor is reused.
        val executor = Executors.newSingleThreadExecutor()
        mTaskFuture = executor.submit {
            start(data)
        }
        executor.shutdown()
    }

    /**
     * 放弃所有后续未执行的任务
     */
    fun cancelAllTasks() {
        // Drops queued requests, interrupts the current run's future and forgets all listeners;
        // any later result for those paths finds no listener in failCallback or successCallback
        // and is not reported.
        EvydLog.d(TAG, "cancelAllTasks")
        if (!mTaskQueue.isEmpty()) {
            mTaskQueue.clear()
        }
        mTaskFuture?.cancel(true)
        isRunning =false
        if (mFileCallbackMap.isNotEmpty()){
            mFileCallbackMap.clear()
        }
    }

    /**
     * 批量查询任务是否在队列中
     */
    fun queryTasks(list: ArrayList<String>) : ArrayList<Boolean>{
        // Returns one Boolean per given path, in the same order: true while a listener is
        // registered, meaning the file was added and has not yet succeeded or failed. For example,
        // paths [a, b] with only a pending give [true, false].
        EvydLog.d(TAG, "queryTasks")
        val result = arrayListOf<Boolean>()
        if (mFileCallbackMap.isEmpty()) {
           list.forEach {
               result.add(false)
           }
        } else {
            list.forEach {
                result.add(mFileCallbackMap[it] != null)
            }
        }
        EvydLog.d(TAG, "queryTasks array: $result")
        return result
    }

    /**
     * 获取批量上传任务数
     */
    fun getTaskNumber() : Int{
        // Counts registered listeners, which includes the running request and every queued one,
        // but duplicate paths count once.
        return mFileCallbackMap.size
    }

    /***********************************start*************************************/
    //获取缩略图上传token ->
    //上传缩略图 ->
    //转图片 or 压缩视频 ->
    //获取文件上传token ->
    //上传文件
    //***********************start*********************************************/

    private fun start(item: RequestDataBean) {
        // Runs on the executor thread. Clearing the previous result here keeps fields from the
        // last file out of this file's result.
        mCurrentTask = item
        mCurrentResult = null
        getUploadTokenForThumbnail(item)
    }

    private fun getUploadTokenForThumbnail(bean: RequestDataBean) {
        EvydLog.d(TAG, "getUploadTokenForThumbnail - ${bean.path}")
        val api = ImFileApiManager.instance.api
        // Only the thumbnail is described in this first token request; the main file is described
        // later, after compression, with its compressed size.
        val fileName = FileUtils.getFileNameWithSuffix(bean.thumbPath!!)
        val fileLength = File(bean.thumbPath!!).length()
        val mimeType = FileUtils.getMimeType(File(bean.thumbPath!!))
        val fileInfo = FileInfo()
        with(fileInfo) {
            this.fileName = fileName
            fileType = mimeType
            length = fileLength.toInt()
        }
        val params = mutableListOf<FileInfo>().apply {
            add(fileInfo)
        }

        // Nothing is sent and no callback fires when the api is null.
        api?.getUploadToken(GET_UPLOAD_TOKEN, bean.channelId!!, bean.memberId!!, params, object :
            Callback {
            override fun onFailure(call: Call, e: IOException) {
                failCallback(
                    ERROR_CODE_UPLOAD,
                    "getUploadTokenForThumbnail.onFailure",
                    bean.path!!
                )
            }

            override fun onResponse(call: Call, response: Response) {
                // Success requires HTTP 200, a body whose code equals 0 and a map under data, and
                // all other responses end the run with ERROR_CODE_UPLOAD against the original
                // path.
                if (response.code == 200) {
                    val map = api.parseResponseDataToMap(response)
                    if (map["code"] == 0) {
                        val data = map["data"]
                        if (data is Map<*, *>) {
                            val uploadTokenBean = parseApiResponseUploadToken(data)
                            // A token without an upload path cannot be used, so the run fails here
                            // instead of trying to upload.
                            if (uploadTokenBean == null || uploadTokenBean.path.isNullOrEmpty()) {
                                failCallback(
                                    ERROR_CODE_UPLOAD,
                                    "getUploadToken upload failed responseData",
                                    bean.path!!
                                )
                                response.close()
                                return
                            }
                            if (mCurrentResult == null) {
                                mCurrentResult = ResultDataBean()
                            }
                            mCurrentResult?.path = bean.path
                            mCurrentResult?.thumbFileId = uploadTokenBean.fileId

                            // The token's path is the upload URL for the thumbnail; compression
                            // only begins once this upload returns 200.
                            uploadThumbnailFile(bean, bean.thumbPath!!, uploadTokenBean.path!!)
                        } else {
                            failCallback(
                                ERROR_CODE_UPLOAD,
                                "getUploadToken upload failed responseData token is not list",
                                bean.path!!
                            )
                        }
                    } else {
                        failCallback(
                            ERROR_CODE_UPLOAD,
                            "getUploadToken upload failed responseData data is not map",
                            bean.path!!
                        )
                    }
                } else {
                    failCallback(
                        ERROR_CODE_UPLOAD,
                        "getUploadToken upload failed responseData:${response.message}",
                        bean.path!!
                    )
                }
                // Closed after any of the branches above have reported. The early return on a bad
                // token closes it before returning.
                response.close()
            }
        })
    }

    private fun parseApiResponseUploadToken(data: Map<*,*>): TokenInfo? {
        val token = data["tokens"]
        // Only the first token is read, matching the single FileInfo each request sends; a
        // missing, non-list or empty tokens value returns null, which callers treat as failure.
        val items = if (token is ArrayList<*> && token.size >= 1) token[0] as Map<*, *> else return null

        val info = TokenInfo()
        // A missing fileId or path returns null. A missing errMsg gives the text "null" through
        // toString(), not a Kotlin null.
        info.fileId = items["fileId"]?.toString() ?: return null
        info.path = items["path"]?.toString() ?: return null
        info.errMsg = items["errMsg"].toString()
        return info
    }

    /**
     * Called from compression callbacks with the compressed file's path, size, reported type and
     * dimensions; the original path stays in bean so failures are keyed to the right listener.
     */
    internal fun getUploadToken(bean: RequestDataBean, path: String, fileLength: Long, type: String, outWidth: Int, outHeight: Int){
        EvydLog.d(TAG, "getUploadToken")
        val api = ImFileApiManager.instance.api
        val fileName = FileUtils.getFileNameWithSuffix(path)
        val fileInfo = FileInfo()
        with(fileInfo){
            this.fileName = fileName
            fileType = type
            // The compressed size goes to the server as an Int, as for the thumbnail.
            length = fileLength.toInt()
        }
        val list = mutableListOf<FileInfo>().apply {
            add(fileInfo)
        }

        api?.getUploadToken(GET_UPLOAD_TOKEN, bean.channelId!!, bean.memberId!!, list, object : Callback{
            override fun onFailure(call: Call, e: IOException) {
                log("getUploadToken failed")
                failCallback(ERROR_CODE_UPLOAD, "getUploadToken.onFailure", bean.path!!)
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.code == 200) {
                    val data = api.parseResponseDataToMap(response)
                    if (data["code"] == 0) {
                        val value = data["data"]
                        if (value is Map<*, *>) {
                            val uploadTokenBean = parseApiResponseUploadToken(value)
                            if (uploadTokenBean == null || uploadTokenBean.path.isNullOrEmpty()) {
                                failCallback(ERROR_CODE_UPLOAD, "getUploadToken upload failed responseData", bean.path!!)
                                response.close()
                                return
                            }
                            // The result normally exists already from the thumbnail step; it is
                            // created here only if that step left none.
                            if (mCurrentResult == null) {
                                mCurrentResult = ResultDataBean()
                            }
                            mCurrentResult?.width = outWidth
                            mCurrentResult?.height = outHeight
                            mCurrentResult?.fileId = uploadTokenBean.fileId

                            // Uploads the compressed file, not the original, to the URL from this
                            // token.
                            uploadFile(bean, path, uploadTokenBean.path!!)
                        } else {
                            failCallback(ERROR_CODE_UPLOAD, "getUploadToken upload failed responseData token is not list", bean.path!!)
                        }
                    } else {
                        failCallback(ERROR_CODE_UPLOAD, "getUploadToken upload failed responseData data is not map", bean.path!!)
                    }
                } else {
                    failCallback(ERROR_CODE_UPLOAD, "getUploadToken upload failed responseData:" + response.message, bean.path!!)
                }
                response.close()
            }
        })
    }


    /**
     * Runs only after a successful thumbnail upload, so a request with an unknown type still
     * uploads its thumbnail before failing here.
     */
    private fun compress(path: String, type: String){
        EvydLog.d(TAG, "compress path: $path type: $type")
        // The request current when compression starts is captured so callbacks arriving after a
        // different request has started can be recognised and ignored.
        val task = mCurrentTask
        when (type) {
            "video" -> {
                compressVideoProcess(path)
            }
            "image" -> {
                mContext?.let {
                    ImageCompressor.instance.compressImage(it, path, object : CompressListener {
                        override fun onStart() {
                            EvydLog.d(TAG, "compress() onStart() path: $path")
                        }

                        override fun onSuccess(
                            compressedPath: String,
                            time: Long,
                            fileSize: Long,
                            type: String,
                            outWidth: Int,
                            outHeight: Int
                        ) {
                            EvydLog.d(
                                TAG,
                                "compress() onSuccess path: $compressedPath, type: $type"
                            )
                            // Continues only if the same request object is still current;
                            // otherwise the compressed image is not uploaded and the listener is
                            // not notified from here.
                            mCurrentTask?.takeIf { it === task }?.let {
                                getUploadToken(it, compressedPath, fileSize, type, outWidth, outHeight)
                            }
                        }

                        override fun onFailure(msg: String) {
                            log("compress() onFailure path: $path, msg: $msg")
                            if (mCurrentTask === task) failCallback(ERROR_CODE_COMPRESS, msg, path)
                        }

                        override fun onProgress(percent: Float) {
                            EvydLog.d(TAG, "compress() onProgress percent: $percent")
                        }
                    })
                }
            }
            else -> {
                // Reported against the original path, which is the key under which addFile stored
                // the listener.
                failCallback(ERROR_CODE_COMPRESS, "unknown type: $type", path)
            }
        }
    }

    private fun uploadFile(bean: RequestDataBean, path: String, uploadUrl: String) {
        val api = ImFileApiManager.instance.api
        val file = File(path)
        // The upload URL comes from the token step; a 200 response passes the compressed path on
        // to onUploadFileCallback, where the result is finished.
        api?.let {
            val mimeType = FileUtils.getMimeType(file)
            (it.upload(uploadUrl, file, mimeType, object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    failCallback(ERROR_CODE_UPLOAD, "uploadFile failed", bean.path!!)
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.code == 200) {
                        onUploadFileCallback.onSuccess(bean, path)
                    } else {
                        failCallback(ERROR_CODE_UPLOAD, "uploadFile failed ${response.code}", bean.path!!)
                    }
                    response.close()
                }
            }))
        }
    }

    private fun uploadThumbnailFile(bean: RequestDataBean, path: String, url: String) {
        val api = ImFileApiManager.instance.api
        val file = File(path)
        api?.let {
            // Exceptions thrown while detecting the mime type or starting the upload are reported
            // as upload failures, so the queue still moves on.
            try {
                val mimeType = FileUtils.getMimeType(file)
                (it.upload(url, file, mimeType, object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        failCallback(
                            ERROR_CODE_UPLOAD,
                            "uploadThumbnailFile failed $path",
                            bean.path!!
                        )
                    }

                    override fun onResponse(call: Call, response: Response) {
                        if (response.code == 200) {
                            // A thumbnail upload that returns 200 starts compression of the
                            // original file.
                            onUploadThumbnailCallback.onSuccess(bean, path)
                        } else {
                            failCallback(
                                ERROR_CODE_UPLOAD,
                                "uploadThumbnailFile failed ${response.code}",
                                bean.path!!
                            )
                        }
                        response.close()
                    }
                }))
            } catch (ex: Exception) {
                failCallback(
                    ERROR_CODE_UPLOAD,
                    "uploadThumbnailFile ${ExceptionUtils.convert(ex)}",
                    bean.path!!
                )
            }
        }
    }



    private fun compressVideoProcess(originalPath: String) {
        EvydLog.d(TAG, "compressVideo path: $originalPath")
        val fileLength = File(originalPath).length()
        // Captured for the same stale-request check as image compression; compressCallback uses it
        // too, so the second pass is covered as well.
        val task = mCurrentTask
        val compressCallback = object : OnCompressCallback{
            override fun onSuccess(
                targetFilePath: String,
                time: Long,
                fileSize: Long,
                type: String,
                outWidth: Int,
                outHeight: Int
            ) {
                EvydLog.d(
                    TAG,
                    "compressVideo.compressCallback.onSuccess path: $originalPath " +
                            "targetFilePath: $targetFilePath, type: $type"
                )
                mCurrentTask?.takeIf { it === task }?.let {
                    getUploadToken(it, targetFilePath, fileSize, type, outWidth, outHeight)
                }
            }

            override fun onFailure(code: Int, msg: String, middlePath: String) {
                // A failure for a request that is no longer current is ignored so it cannot end
                // the request now running.
                if (mCurrentTask !== task) return
                // Oversize means both passes succeeded but the file is still larger than
                // COMPRESSED_FILE_MAX_SIZE (52,428,800 bytes); the message divides by 1024 * 1024
                // to show 50MB.
                if (code == COMPRESS_ERROR_CODE_OVERSIZE) {
                    log("COMPRESS_ERROR_CODE_OVERSIZE")
                    failCallback(
                        ERROR_CODE_COMPRESS,
                        "compress 2 times, > ${COMPRESSED_FILE_MAX_SIZE/(1024 * 1024)}MB",
                        originalPath
                    )
                } else {
                    failCallback(ERROR_CODE_COMPRESS, msg, originalPath)
                }
            }
        }

        // One parameter per 50MB of input, rounded up, with a floor of 3. For example, a 120MB
        // video gives ceil(2.4) = 3, a 400MB video gives 8, and an empty file gives 0, which is
        // raised to 3.
        var mParams: Int = ceil(fileLength.toDouble() / COMPRESSED_FILE_MAX_SIZE).toInt()
        if (mParams < 3) {
            mParams = 3
        }
        EvydLog.d(
            TAG,
            "compressVideoProcess " +
                    " mParams: $mParams, fileLength: ${fileLength.toDouble()/(1024*1024)}"
        )
        // Nothing is started and no callback fires when no context has been stored.
        mContext?.let {
            VideoCompressor.instance.process(
                it,
                originalPath,
                mParams,
                object : CompressListener{
                    override fun onStart() { }

                    override fun onSuccess(
                        compressedPath: String,
                        time: Long,
                        fileSize: Long,
                        type: String,
                        outWidth: Int,
                        outHeight: Int
                    ) {
                        EvydLog.d(
                            TAG,
                            "compressVideo.onSuccess path: $compressedPath" +
                                    ", type:$type" +
                                    ", time:${time * 1.0/(1000)}" +
                                    ", fileSize:${fileSize * 1.0/(1024)/(1024)}"
                        )
                        // A first-pass result of at most 50MB is uploaded directly; a larger one
                        // is compressed again from the first-pass output.
                        if (fileSize <= COMPRESSED_FILE_MAX_SIZE) {
                            mCurrentTask?.takeIf { it === task }?.let {
                                getUploadToken(it, compressedPath, fileSize, type, outWidth, outHeight)
                            }
                        } else {
                            // The second pass reports through compressCallback, so its result goes
                            // through the same stale-request check and error-code mapping as the
                            // first.
                            compressVideoProcessSecond(compressedPath, compressCallback)
                        }

                    }

                    override fun onFailure(msg: String) {
                        log("compressVideo.onFailure failed :$msg")
                        if (mCurrentTask === task) failCallback(ERROR_CODE_COMPRESS, msg , originalPath)
                    }

                    override fun onProgress(percent: Float) { }

                })
        }
    }

    /**
     * The input here is the first-pass output, and its size sets the parameter with the same
     * formula; a 70MB intermediate gives ceil(1.4) = 2, raised to 3.
     */
    private fun compressVideoProcessSecond(originPath: String, callback: OnCompressCallback) {
        val file = File(originPath)
        var mParams: Int = ceil(file.length().toDouble() / COMPRESSED_FILE_MAX_SIZE).toInt()
        if (mParams < 3) {
            mParams = 3
        }
        EvydLog.d(TAG, "compressVideoMedium path: $originPath , mParams: $mParams")
        mContext?.let {
            VideoCompressor.instance.process(
                it,
                originPath,
                mParams,
                object : CompressListener{
                    override fun onStart() { }

                    override fun onSuccess(
                        compressedPath: String,
                        time: Long,
                        fileSize: Long,
                        type: String,
                        outWidth: Int,
                        outHeight: Int
                    ) {
                        EvydLog.d(
                            TAG,
                            "compressVideoMedium.onSuccess path: $compressedPath" +
                                    ", time: $time, fileSize: $fileSize, type: $type")
                        // The same 50MB limit is applied again. There is no third pass, so a file
                        // still too large is reported as COMPRESS_ERROR_CODE_OVERSIZE.
                        if (fileSize <= COMPRESSED_FILE_MAX_SIZE) {
                            callback.onSuccess(
                                compressedPath,
                                time,
                                fileSize,
                                type,
                                outWidth,
                                outHeight
                            )
                        } else {
                            /**
                             * 压缩成功但仍超过文件大小限制，按失败回调
                             */
                            EvydLog.d(TAG, "compressVideoMedium.onSuccess oversize path: $compressedPath")
                            // The failure carries the second-pass output path as middlePath, but
                            // compressVideoProcess reports it against the original path.
                            callback.onFailure(COMPRESS_ERROR_CODE_OVERSIZE, "file size > ${COMPRESSED_FILE_MAX_SIZE/(1024 * 1024)}MB", compressedPath)
                            EventLogReport.instance.report("compressVideoMedium.onSuccess file size > ${COMPRESSED_FILE_MAX_SIZE/(1024 * 1024)}MB")
                        }
                        /**二次压缩成功/失败 原一次压缩文件删除**/
                        EvydLog.d(TAG, "compressVideoMedium deleteMidFile path: $originPath")
                        // Deletes the first-pass file after the callback has been made, whether or
                        // not the second result was within the limit.
                        CompressFileUtils.deleteMidFile(file)
                    }

                    override fun onFailure(msg: String) {
                        log("compressVideoMedium.onFailure failed :$msg")
                        // A failed second pass reports COMPRESS_ERROR_CODE_FAIL with an empty
                        // middlePath; this callback does not delete the first-pass file.
                        callback.onFailure(COMPRESS_ERROR_CODE_FAIL, msg, "")
                    }

                    override fun onProgress(percent: Float) {}
                })
        }
    }

    /**
     * The single exit for a failed run: the path must be the original path given to addFile, or no
     * listener is found.
     */
    internal fun failCallback(errorCode: Int, message: String, path: String) {
        log("failCallback, errorCode: $errorCode, message: $message, path: $path")
        // Cleared before the next request is started, so an addTask arriving in between queues
        // behind the existing requests or, if none are waiting, starts at once.
        isRunning = false
        // The listener is removed after it is told, so queryTasks reports false for this path from
        // then on, and a second report for the same path finds nothing.
        if (mFileCallbackMap[path] != null) {
            mFileCallbackMap[path]?.onFailure(errorCode, message)
            mFileCallbackMap.remove(path)
        }
        //当执行失败时，需要继续请求下一条文件
        onSingleTaskFinished()
    }

    /**
     * The single exit for a successful run, mirroring failCallback: it notifies and removes the
     * listener under the original path, then advances the queue.
     */
    private fun successCallback(data: ResultDataBean, path: String) {
        log("successCallback, data: ${data.let { GsonUtils.toJson(it) }}")
        // Cleared before advancing, as in failCallback.
        isRunning = false
        if (mFileCallbackMap[path] != null) {
            mFileCallbackMap[path]?.onSuccess(data)
            mFileCallbackMap.remove(path)
        }
        onSingleTaskFinished()
    }

    /**
     * 当有任务执行完毕时（不论成功失败）检查是否有后续任务需要执行
     */
    @Synchronized
    private fun onSingleTaskFinished(){
        // Starts at most one queued request, the oldest. With an empty queue nothing runs and
        // isRunning stays false, so the next addTask starts immediately.
        log("onSingleTaskFinished")
        if (!mTaskQueue.isEmpty()) {
            mTaskQueue.poll()?.let {
                log("onSingleTaskFinished  start : ${it.path}")
                runTask(it)
            }
        }
    }

    /**
     * Links the thumbnail upload to compression; the original path and type from the request
     * choose the compressor.
     */
    private val onUploadThumbnailCallback = object : OnUploadCallback {
        override fun onSuccess(bean: RequestDataBean, targetFilePath: String) {
            // The uploaded thumbnail path is not needed here; compression works on bean.path.
            compress(bean.path!!, bean.type!!)
        }

        override fun onFailure(bean: RequestDataBean, code: Int, msg: String) {
            log("onUploadThumbnailCallback.onFailure, code:$code, msg:$msg")
            bean.path?.let {
                failCallback(ERROR_CODE_UPLOAD,"thumbPath failed - $code, msg:$msg", it)
            }
        }
    }

    /**
     * Finishes a run after the compressed file upload returns 200 by filling the remaining result
     * fields and reporting success.
     */
    private val onUploadFileCallback = object : OnUploadCallback{
        override fun onSuccess(bean: RequestDataBean, targetFilePath: String) {
            EvydLog.d(TAG, "onUploadFileCallback.onSuccess originPath:${bean.path} " +
                    ",compressed Path:$targetFilePath")
            // The path is set here only when the result was not created earlier; normally the
            // thumbnail token step has set it.
            if (mCurrentResult == null) {
                mCurrentResult = ResultDataBean()
                mCurrentResult?.path = bean.path
            }
            // Length and mime type are read from the uploaded compressed file, not from the
            // original.
            val targetFile = File(targetFilePath)
            mCurrentResult?.length = targetFile.length()
            mCurrentResult?.targetPath = targetFilePath
            mCurrentResult?.thumbWidth = Utils.getImageWidth(bean.thumbPath)
            mCurrentResult?.thumbHeight = Utils.getImageHeight(bean.thumbPath)
            mCurrentResult?.mimeType = FileUtils.getMimeType(targetFile)
            // Reported under the original path so the listener registered by addFile is found.
            mCurrentResult?.let { successCallback(it, bean.path!!) }
        }

        // Passes the given code on unchanged, unlike the other failure paths, which use the
        // ERROR_CODE_* constants.
        override fun onFailure(bean: RequestDataBean, code: Int, msg: String) {
            failCallback(code, msg, bean.path!!)
        }
    }

    /***********************************end*************************************/

    private fun log(msg: String, throwable: Throwable?) {
        // Every message is written at error level through EvydLog.e, including routine progress.
        EvydLog.e(TAG, msg, throwable)
    }

    /**
     * Shortcut for messages without a throwable; compression callbacks and failCallback use it.
     */
    internal fun log(msg: String) {
        log(msg, null)
    }
}
