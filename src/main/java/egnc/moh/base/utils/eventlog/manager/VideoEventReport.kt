/*
 * Turns video-compression callbacks into default log entries, all under the one action
 * "video_compress" and told apart by a "type" value. Every call passes an empty second map and
 * puts its details in the third map. Null paths become empty strings so that no map value is null.
 */
package egnc.moh.base.utils.eventlog.manager

import com.vincent.videocompressor.IVideoEventReport

import egnc.moh.base.utils.ExceptionUtils

class VideoEventReport : IVideoEventReport {
    override fun reportFileSizeError(file: String?, size: Long) {
        LogReportUtils.getInstance().addDefaultLog(
            "video_compress",
            LinkedHashMap(),
            mutableMapOf("type" to "fileSize", "path" to (file ?: ""), "size" to size)
        )
    }

    override fun reportDurationError(file: String?, size: Long, duration: Long) {
        LogReportUtils.getInstance().addDefaultLog(
            "video_compress", LinkedHashMap(), mutableMapOf(
                "type" to "duration", "path" to (file ?: ""), "size" to size, "duration" to duration
            )
        )
    }

    /**
     * The exception is turned into text by ExceptionUtils.convert. A null exception logs an empty
     * "detail".
     */
    override fun reportException(exception: Throwable?) {
        LogReportUtils.getInstance().addDefaultLog(
            "video_compress",
            LinkedHashMap(),
            mutableMapOf("type" to "exception", "detail" to (exception?.let { ExceptionUtils.convert(it) } ?: ""))
        )
    }

    /**
     * Logs the source path, the destination path and the boolean outcome together, so a failed
     * result keeps both paths.
     */
    override fun reportResult(result: Boolean, src: String?, dest: String?) {
        LogReportUtils.getInstance().addDefaultLog(
            "video_compress", LinkedHashMap(), mutableMapOf("type" to "result", "src" to (src
                ?: ""), "dest" to (dest ?: ""), "result" to result)
        )
    }
}
