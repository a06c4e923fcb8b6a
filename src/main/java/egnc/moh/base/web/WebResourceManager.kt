/*
 * Decides how a WebView resource request is answered, based on the file extension found in its
 * URL. Font requests for three known Lato faces are served from the app's assets with permissive
 * CORS headers. Image requests and all other requests go back to the NotHandleCallBack, whose
 * response is returned unchanged. Two private helpers handle image files: one downloads a URL
 * through Glide on a background coroutine, and the other turns a local image file into a stream,
 * re-encoding the image when it fits the screen.
 */
package egnc.moh.base.web

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.DisplayMetrics
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.bumptech.glide.load.DecodeFormat
import com.welvolor.log.EvydLog

import egnc.moh.base.compone.GlideApp

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Locale
import java.util.regex.Pattern

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class WebResourceManager {
    companion object {
        @JvmStatic
        val TAG = "WebResourceManager"

        @JvmStatic
        var patten = lazy {
            Pattern.compile(
                "[0-9]+x[0-9]+"
            )
        }

        @JvmStatic
        fun intercept(
                callBack: NotHandleCallBack, view: WebView, request: WebResourceRequest
        ): WebResourceResponse? {
            val url = request.url.toString()
            return when {
                // Image checks use contains, so an extension anywhere in the URL counts, even in
                // the query; when several match, branch order decides, so a.png?b=c.jpg takes the
                // JPEG branch.
                url.lowercase().contains(".jpg") || url.lowercase()
                        .contains(".jpeg") || url.lowercase().contains(".jfif") -> handleImageRequest(
                        callBack, request, view, url, "image/jpg", Bitmap.CompressFormat.JPEG
                )

                url.lowercase().contains(".png") -> handleImageRequest(
                        callBack, request, view, url, "image/png", Bitmap.CompressFormat.PNG
                )

                url.lowercase(Locale.ROOT)
                    .contains(".webp") -> handleImageRequest(
                        callBack, request, view, url, "image/webp", Bitmap.CompressFormat.WEBP
                )

                // The font check uses endsWith, so font.ttf?v=2 does not match and falls through
                // to the callback.
                url.lowercase().endsWith(".ttf") -> handleFontRequest(callBack, request, view, url)

                else -> {
                    EvydLog.d(TAG, "Don't handle request[${request.method}]:${url}")
                    callBack.handleRequest(view, request)
                }
            }
        }

        private fun handleFontRequest(
                callBack: NotHandleCallBack, request: WebResourceRequest, view: WebView, url: String
        ): WebResourceResponse? {
            val assets = view.context.assets
            // The return inside else leaves the whole function, so a .ttf URL that names none of
            // the three faces goes straight to the callback.
            val fontName = when {
                url.contains("Lato-Regular") -> "Lato-Regular"
                url.contains("Lato-Italic") -> "Lato-Italic"
                url.contains("Lato-Bold") -> "Lato-Bold"
                else -> {
                    EvydLog.d(TAG, "Don't handle:${url}")
                    return callBack.handleRequest(view, request)
                }
            }

            return try {
                // For Lato-Bold this opens fonts/Lato-Bold.ttf; if the asset cannot be opened, the
                // catch hands the request to the callback instead.
                val input = assets.open(String.format("fonts/%s.ttf", fontName))
                // These headers let a page from any origin accept the font returned from assets.
                val headerMap = mapOf(
                    "Access-Control-Allow-Origin" to "*",
                    "Access-Control-Allow-Headers" to "X-Requested-With",
                    "Access-Control-Allow-Methods" to "POST, GET, OPTIONS, DELETE",
                    "Access-Control-Allow-Credentials" to "true"
                )
                WebResourceResponse(
                    "application/x-font-ttf", "UTF-8", 200, "OK", headerMap, input
                )

            } catch (e: Exception) {
                callBack.handleRequest(view, request)
            }

        }

        @JvmStatic
        private fun handleImageRequest(
                callBack: NotHandleCallBack,
                request: WebResourceRequest,
                webView: WebView,
                url: String,
                mimeType: String,
                compressFormat: Bitmap.CompressFormat
        ): WebResourceResponse? {
            // Every image branch of intercept ends here and gets the callback's response
            // unchanged.
            return callBack.handleRequest(webView, request)
        }


        /**
         * 启动后台下载任务，确保图片被下载到本地
         */
        @JvmStatic
        private fun startBackgroundDownload(
                webView: WebView,
                url: String,
                width: Int,
                height: Int
        ) {
            // Runs on the IO dispatcher in GlobalScope, so the download is not cancelled along
            // with the WebView or its page.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    EvydLog.d(TAG, "Start background download for url: $url")
                    
                    // 使用同步方式下载，确保文件完整
                    val futureTarget = GlideApp.with(webView.context)
                        .asFile()
                        .format(DecodeFormat.PREFER_RGB_565)
                        .skipMemoryCache(false)
                        .encodeQuality(70)
                        .load(url)
                    
                    val downloadTarget = when {
                        // The sized submit is used when either dimension is zero or more, and the
                        // unsized submit only when both are negative; for example, (-1, 200) still
                        // takes the sized path.
                        width >= 0 || height >= 0 -> {
                            futureTarget.submit(width, height)
                        }
                        else -> {
                            futureTarget.submit()
                        }
                    }
                    
                    // 等待下载完成，确保文件完整（直接获取文件）
                    val file: File? = downloadTarget.get()
                    // get blocks this IO thread until Glide finishes; a failed load throws and is
                    // logged by the catch, while a null or missing file is logged as a warning.
                    if (file != null && file.exists()) {
                        EvydLog.d(TAG, "Background download success for url: $url, file size: ${file.length()}")
                    } else {
                        EvydLog.w(TAG, "Background download failed for url: $url, file is null or not exists")
                    }
                } catch (e: Exception) {
                    EvydLog.e(TAG, "Background download exception for url: $url, error: ${e.message}")
                }
            }
        }

        @JvmStatic
        private fun getBitmapInputStream(webView: WebView,bitmap: File, compressFormat: Bitmap.CompressFormat): InputStream? {
            val opt = BitmapFactory.Options().apply {
                // With inJustDecodeBounds set, the first decode only fills outWidth and outHeight
                // and allocates no pixels.
                this.inJustDecodeBounds = true
                this.inSampleSize = 1
            }
            BitmapFactory.decodeFile(bitmap.absolutePath, opt)

            val originH = opt.outHeight
            val originW = opt.outWidth
            opt.inJustDecodeBounds = false
            val metrics = DisplayMetrics()
            webView.display.getRealMetrics(metrics)

            // Only images no larger than the screen in both dimensions are re-encoded at quality
            // 70; on a 1080x2340 screen an 800x600 file is recompressed, while a 4000x3000 file is
            // streamed raw from disk.
            return if (metrics.heightPixels >= originH && metrics.widthPixels >= originW) {
                try {
                    val decodeBitmap = BitmapFactory.decodeFile(bitmap.absolutePath, opt)
                    val outputStream = ByteArrayOutputStream()
                    decodeBitmap.compress(compressFormat, 70, outputStream)
                    val content = outputStream.toByteArray()
                    decodeBitmap.recycle()
                    ByteArrayInputStream(content)
                } catch (e: OutOfMemoryError) {
                    // On out of memory, the decode is retried at inSampleSize 4, which keeps a
                    // quarter of each side and a sixteenth of the pixels.
                    opt.inSampleSize = 4
                    val decodeBitmap = BitmapFactory.decodeFile(bitmap.absolutePath, opt)
                    val outputStream = ByteArrayOutputStream()
                    decodeBitmap.compress(compressFormat, 70, outputStream)
                    val content = outputStream.toByteArray()
                    decodeBitmap.recycle()
                    ByteArrayInputStream(content)
                } catch (e: Exception) {
                    throw e
                }
            } else {
                FileInputStream(bitmap)
            }
            
        }
    }
}
