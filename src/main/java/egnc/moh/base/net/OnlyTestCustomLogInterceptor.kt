/*
 * OkHttp interceptor that logs the URL, method, status code, message and full body of every
 * response under CUSTOM_LOG. URLs containing "room-status" also get an extra framed block. Because
 * reading the body consumes it, the body text is read once, reused for both logs, and placed in a
 * rebuilt response for the rest of the chain.
 */
package egnc.moh.base.net

import android.util.Log

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class OnlyTestCustomLogInterceptor : Interceptor {

    companion object {
        private const val TAG = "CUSTOM_LOG"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // 先让请求执行
        val response = chain.proceed(request)

        // 读取 Response Body（需要复制，否则 OkHttp 会关闭流）
        val responseBody = response.body
        // Reads the whole body into memory; a null body is logged as an empty string.
        val responseBodyString = responseBody?.string() ?: ""

        // -------------------------
        // 自定义打印内容
        // -------------------------

        if(request.url.toString().contains("room-status")) {
            Log.d("ROOM_STATUS_LOG", "========== Room Status API ==========")
            Log.d("ROOM_STATUS_LOG", "URL: ${request.url}")
            Log.d("ROOM_STATUS_LOG", "Method: ${request.method}")
            Log.d("ROOM_STATUS_LOG", "Response Code: ${response.code}")
            Log.d("ROOM_STATUS_LOG", "Response Message: ${response.message}")
            Log.d("ROOM_STATUS_LOG", "Response Body: $responseBodyString")
            Log.d("ROOM_STATUS_LOG", "=====================================")
        }

        Log.d(TAG, "URL: ${request.url}")
        Log.d(TAG, "Method: ${request.method}")
        Log.d(TAG, "Response Code: ${response.code}")
        Log.d(TAG, "Response Message: ${response.message}")
        Log.d(TAG, "Response Body: $responseBodyString")

        // 构造新的 ResponseBody 返回（防止 stream 被关闭）
        val newResponseBody = responseBodyString.toResponseBody(
            responseBody?.contentType()
        )

        // The rebuilt response carries the buffered text with the original content type, so later
        // readers still get the body.
        return response.newBuilder()
            .body(newResponseBody)
            .build()
    }
}
