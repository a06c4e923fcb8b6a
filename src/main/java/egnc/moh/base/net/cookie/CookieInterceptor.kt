/*
 * Copies each Set-Cookie header of every response into the shared cookie manager under the request
 * URL, flushes it, and returns the response unchanged.
 */
package egnc.moh.base.net.cookie

import com.welvolor.log.EvydLog
import egnc.moh.base.utils.CookieUtils
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class CookieInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()
        // The request is sent untouched; cookies are only read from the reply.
        val response = chain.proceed(originalRequest)
        val cookies = response.headers("Set-Cookie")
        try {
            if (cookies.isNotEmpty()) {
                for (s in cookies) {
                    EvydLog.d(LOG_TAG, "saving cookie: ${s.substringBefore("=")}")
                    CookieUtils.cookieManager.setCookie(originalRequest.url.toString(), s)
                }
            }
            // Flush runs even when no cookie arrived; any error is logged and swallowed, so the
            // response is still returned.
            CookieUtils.cookieManager.flush()
        } catch (e: Exception) {
            EvydLog.e(LOG_TAG, "saving cookie error", e)
        }
        return response
    }

    companion object {
        const val LOG_TAG = "CookieInterceptor"
    }
}
