package egnc.moh.base.net

import io.flutter.plugin.common.MethodChannel

/**
 * Wraps a Result for S3 uploads. An HTTP 200 response map is reported as success with code 0 and
 * empty fields. Any other status is reported as an error named by that status.
 */
class UploadS3ResultWrapper(private val result: MethodChannel.Result) : MethodChannel.Result {
    override fun success(r: Any?) {
        val code = if (r is Map<*, *>) {
            // A non-map result or a non-Int code becomes -101.
            r["code"] as? Int ?: -101
        } else {
            -101
        }
        if (200 == code) {
            val resultMap = mapOf(
                "code" to 0,
                "msg" to "",
                "data" to "",
                "origin" to ""
            )
            result.success(resultMap)
        } else {
            // For example, a 403 status gives error("403", "server error").
            result.error(code.toString(), "server error", null)
        }
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        result.error(errorCode, errorMessage, errorDetails)
    }

    override fun notImplemented() {
        result.notImplemented()
    }
}
