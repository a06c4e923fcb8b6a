/*
 * Compresses a video in one blocking call with VideoProcessor to half the source width and height,
 * 10 fps and a bitrate of 3,000,000 divided by mParams. It writes a timestamped mp4 into the
 * imCompress folder of the app's external files directory. A local adapter turns VideoProcessor's
 * progress into the caller's CompressListener calls and tracks the last percent. Success is
 * reported only after process returns with progress at 100 percent, and any exception becomes
 * onFailure carrying the stack trace. startTime lives on the shared instance, so every call resets
 * the same field.
 */
package com.welvolor.core.multipicker.compress

import android.content.Context
import android.media.MediaMetadataRetriever
import com.blankj.utilcode.util.Utils
import com.welvolor.core.multipicker.compress.util.CompressFileUtils
import com.welvolor.core.multipicker.event.EventLogReport
import com.welvolor.core.multipicker.selectpic.util.FileUtils
import com.welvolor.core.multipicker.selectpic.util.VideoThumbnailUtils
import com.welvolor.log.EvydLog
import com.vincent.videocompressor.VideoCompress
import com.hw.videoprocessor.VideoProcessor
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class VideoCompressor private constructor() {

    companion object {
        @JvmStatic
        val instance: VideoCompressor by lazy { VideoCompressor() }
    }


    /**
     * Reset to zero at each process call. onStart is forwarded only while this is zero.
     */
    var startTime = 0L
    /**
     * mParams divides the base bitrate, so 2 gives 1,500,000; 0 throws ArithmeticException inside
     * the try and is reported through onFailure.
     */
    fun process(context: Context, path: String, mParams: Int, videoCompressorListener: CompressListener) {
        startTime = 0L
        // Resolved from the application's external files directory through utilcode's Utils, not
        // from the context argument.
        val externalFileDir = Utils.getApp().getExternalFilesDir(null)?.absolutePath ?: ""
        val mediaStorageDir = File("$externalFileDir/${ImageCompressor.dir}")

        if (!mediaStorageDir.exists()) {
            if (mediaStorageDir.mkdirs()) {
                //success
            } else {
                videoCompressorListener.onFailure("mkdirs failed")
                EventLogReport.getInstance().report("VideoCompressor mkdirs failed")
                return
            }
        }
        val name = FileUtils.getFileName(path)
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
        // Output is named from the source file name plus a second-resolution timestamp, as in
        // name_yyyyMMdd_HHmmss.mp4.
        val outputFilePath = File(mediaStorageDir.path, "${name}_${timeStamp}.mp4").absolutePath

        val mediaMetadataRetriever = MediaMetadataRetriever()
        try {
            mediaMetadataRetriever.setDataSource(path)
            // Missing width or height metadata falls back to 1080x1920, giving 540x960 output; a
            // non-numeric value throws NumberFormatException, which ends in onFailure.
            val width: Int = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 1080
            val height: Int = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 1920

            val bitrate: Int = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toInt() ?: -1


            // The progress lambda and the completion check below call this adapter directly and it
            // relays to the caller's listener.
            val listener = object : VideoCompress.CompressListener {
                override fun onStart() {
                    if (startTime == 0L) {
                        startTime = System.currentTimeMillis()
                        videoCompressorListener.onStart()
                    }
                }

                override fun onSuccess() {
                    EvydLog.d("VideoCompressor", "onSuccess")
                    // Measured from the first zero-progress report; if none arrived, startTime is
                    // still 0 and the raw clock value is reported.
                    val time = System.currentTimeMillis() - startTime
                    val targetFile = File(outputFilePath)
                    val file = CompressFileUtils.renameFile(targetFile, mediaStorageDir.path)
                    // Only the thumbnail's width and height are used, as the output video's
                    // dimensions for onSuccess.
                    val bitmap = VideoThumbnailUtils.createVideoThumbnail(file.path, 0, 0, 1)//获取第一帧图片
                    videoCompressorListener.onSuccess(file.path, time, file.length(), FileUtils.getMimeType(file), bitmap.width, bitmap.height)
                }

                override fun onFail() {
                    videoCompressorListener.onFailure("")
                }

                override fun onProgress(percent: Float) {
                    videoCompressorListener.onProgress(percent)
                }

            }

            // Last progress as an integer percent of a 0..1 fraction; 0.995 truncates to 99 and
            // does not count as finished.
            var mProgress = 0
            VideoProcessor.processor(context)
                    .outHeight(height / 2)
                    .outWidth(width / 2)
                    .input(path)
                    .output(outputFilePath)
                    .bitrate(3000000 / mParams)
                    .frameRate(10)
                    .progressListener { percent ->
                        if (percent == 0f) {
                            listener.onStart()
                        } else {
                            listener.onProgress(percent)
                        }
                        mProgress = (percent * 100).toInt()
                    }
                    .process()

            // process() has returned by now; a run whose last report stays below 100 percent and
            // throws nothing ends with no callback at all.
            if (mProgress == 100) {
                listener.onSuccess()
            }
        } catch (e: Exception) {
            // Errors from metadata parsing, encoding, renaming or the thumbnail inside onSuccess
            // all land here as one onFailure.
            EvydLog.e("VideoCompressor", "process exception:${ExceptionUtils.convert(e)}", e)
            videoCompressorListener.onFailure(ExceptionUtils.convert(e))
            EventLogReport.getInstance().report("VideoCompressor ${ExceptionUtils.convert(e)}")
        } finally {
            // Runs on every path, so the retriever is released after success, failure or an early
            // exception.
            mediaMetadataRetriever.release()
        }

    }
}
