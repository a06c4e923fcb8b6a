/*
 * OkHttp interceptor that passes each request down the chain unchanged. When the chain throws, it
 * may report the API path and the converted exception through LogReportUtils, and it always
 * rethrows the exception. Reports are throttled to one per minute per interceptor instance, and
 * the listed paths are never reported.
 */
package egnc.moh.base.net

import egnc.moh.base.utils.ExceptionUtils
import egnc.moh.base.utils.eventlog.manager.LogReportUtils

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class HttpErrorInterceptor : Interceptor {
    /**
     * Starts at zero, so the first failure is always reported.
     */
    private var lastToastTimes = 0L
    /**
     * Sixty seconds in milliseconds. For example, failures at 0 s and 30 s give one report, and a
     * failure at 61 s gives another.
     */
    private val toastInterval = 60 * 1000

    /**
     * Matched against the exact URL path, so a listed path with a trailing slash or a different
     * prefix is still reported.
     */
    private val blackPaths = mutableListOf<String>()

    init {
        blackPaths.add("/api/bnotm/app/activity/track-report")
        blackPaths.add("/api/data-collector/app/global/data/upload-status")
        blackPaths.add("/api/data-collector/app/global/data/upload")
        blackPaths.add("/api/eventlog/multi_action")
    }


    override fun intercept(chain: Interceptor.Chain): Response {
        try {
            return chain.proceed(chain.request())
        } catch (e: Exception) {
            showErrorToast(chain, e)
            // Rethrowing keeps the failure visible to the caller after the report.
            throw e
        }
    }

    private fun showErrorToast(chain: Interceptor.Chain, exception: Exception) {
        val request = chain.request()
        if (inBlack(request)) {
            return
        }
        val current = System.currentTimeMillis()
        if (current - lastToastTimes > toastInterval) {
            lastToastTimes = current
            logReport(
                mapOf(
                    "apiPath" to request.url.toUri().path,
                    "exception" to ExceptionUtils.convert(exception)
                )
            )
        }
    }

    private fun inBlack(request: Request): Boolean {
        val path = request.url.toUri().path
        return blackPaths.contains(path)
    }

    /**
     * Swallows any error from reporting, so logging never replaces the original exception.
     */
    fun logReport(map: Map<String, Any?>) {
        try {
            LogReportUtils.getInstance().addDefaultLog("appLog", "native", map, mapOf())
        } catch (e: Exception) {
        }
    }
}
